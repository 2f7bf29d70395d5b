/*
 * Calls game code directly to check its rules and data formats: resource chunks and little-endian
 * readers, the 114-byte save record, the export code text, the 5-byte equipment record, level-ups,
 * tile collision, key bits, shop prices and sprite sheets. Most tests still start a new game so
 * that a player and a stage are loaded.
 */
package game;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Test;

public class RulesTest extends GameCase {

    @Test
    public void chunksAndLittleEndianReaders() throws Exception {
        // Chunk 0 of /res/new.bin is 114 bytes, the size of a save record. An index past the last
        // chunk gives an empty array, while a missing file gives null.
        assertEquals(114, GameMIDlet.loadResourceChunk("/res/new.bin", 0).length);
        assertEquals("past the last chunk", 0, GameMIDlet.loadResourceChunk("/res/new.bin", 5).length);
        assertArrayEquals("the last chunk runs to the end", "cd".getBytes(), GameMIDlet.loadResourceChunk("/res/last.bin", 1));
        assertNull(GameMIDlet.loadResourceChunk("/res/none.bin", 0));
        assertNull(GameMIDlet.openResourceChunk("/res/none.bin", 0));
        InputStream in = GameMIDlet.openResourceChunk("/res/ani.bin", 53);
        assertEquals("an animation starts with 17", 17, GameMIDlet.readByte(in));
        in.close();
        in = new ByteArrayInputStream(new byte[] {0x34, 0x12, (byte) 0xFE, (byte) 0xFF, 1, 0, 0, (byte) 0x80});
        assertEquals(0x1234, GameMIDlet.readShort(in));
        assertEquals(-2, GameMIDlet.readShort(in));
        assertEquals(0x80000001, GameMIDlet.readInt(in));
        byte[] b = {(byte) 0xFE, (byte) 0xFF, 1, 2, 3};
        // bytesToInt is unsigned over the byte count, so FE FF gives 65534, while bytesToSignedInt
        // sign-extends the top byte to give -2. Over five bytes, bytesToLong gives 0x03 02 01 FF
        // FE.
        assertEquals(65534, GameMIDlet.bytesToInt(b, 0, 2));
        assertEquals(-2, GameMIDlet.bytesToSignedInt(b, 0, 2));
        assertEquals(0x030201FFFEL, GameMIDlet.bytesToLong(b, 0, 5));
    }

    @Test
    public void saveRecordRoundTrip() {
        newGame();
        // The values are chosen to overflow narrow fields: exp 0x12345 and 70000 gold each need
        // three bytes and plotStep 300 needs two, so any truncation would show after reloading.
        p.level = 3;
        p.exp = 0x12345;
        p.items[0] = 70000;
        p.plotStep = p.savedPlotStep = 300;
        p.skillLevels[8] = 2;
        p.stats[13] = 9;
        p.hp = 0;
        byte[] saved = p.saveState();
        assertEquals(114, saved.length);
        // The record is compared at byte 29 with maxHp, so a stored hp of 0 comes back full.
        assertEquals("hp 0 is saved full", p.maxHp, saved[29]);
        p.level = 1;
        p.exp = p.items[0] = p.plotStep = p.stats[13] = 0;
        p.skillLevels[8] = 0;
        // eqs[0] is hidden before loading to prove that the record restores its visibility along
        // with item id 1.
        p.eqs[0].visible = false;
        p.load(saved);
        assertEquals(3, p.level);
        assertEquals(0x12345, p.exp);
        assertEquals(70000, p.items[0]);
        assertEquals(300, p.plotStep);
        assertEquals(2, p.skillLevels[8]);
        assertEquals(9, p.stats[13]);
        assertTrue(p.eqs[0].visible);
        assertEquals(1, p.eqs[0].itemId);
        // Loading at level 3 rebuilds the exp span as 80 to 180, just as reaching level 2 sets it
        // to 20 to 80.
        assertEquals("levels 2 and 3 set the exp span", 80, p.expFloor);
        assertEquals(180, p.expNext);
    }

    @Test
    public void exportRecordCodeText() {
        newGame();
        // saveGame(2) followed by loadGame(2) builds the export text in strTxt, and its first
        // three lines must match fixed labels followed by digit codes.
        c.saveGame(2);
        c.loadGame(2);
        assertTrue(c.strTxt, c.strTxt.startsWith("\u4e3b\u89d2\u5bc6\u7801: 1020\r\n\u88c5\u59070: 10220077777730\r\n"
                + "\u88c5\u59071: 04200000000000\r\n"));
    }

    @Test
    public void equipmentRecord() {
        Equipment e = p.cursor;
        // The five-bit fields hold 2, 5, 31 and 31, followed by quality 2 from bit 20; they are
        // stored low byte first after id 13 and level 7. A field of 31 reads back as -1, meaning
        // no attribute.
        int packed = 2 | 5 << 5 | 31 << 10 | 31 << 15 | 2 << 20;
        byte[] record = {13, 7, (byte) packed, (byte) (packed >> 8), (byte) (packed >> 16)};
        e.readFrom(record, 0);
        assertTrue(e.visible);
        assertEquals(13, e.itemId);
        assertEquals(7, e.level);
        assertEquals(2, e.qualityLevel);
        assertEquals(2, e.attributes[0][0]);
        assertEquals("quality + 1 + level / 4", 4, e.attributes[0][1]);
        assertEquals(5, e.attributes[1][0]);
        assertEquals(-1, e.attributes[2][0]);
        assertEquals("armour 13 belongs to set 2", 0, e.groupIndex);
        byte[] out = new byte[5];
        e.writeTo(out, 0);
        assertArrayEquals(record, out);
        // An id of 32 reads as hidden, yet writeTo still writes 32 back over the 0 that was placed
        // in out[0].
        e.readFrom(new byte[] {32, 0, 0, 0, 0}, 0);
        assertFalse(e.visible);
        out[0] = 0;
        e.writeTo(out, 0);
        assertEquals(32, out[0]);
    }

    @Test
    public void killsGiveExpAndOneLevelAtATime() {
        newGame();
        Enemy2 e = (Enemy2) TileMap.activeSprites[1];
        // reach is raised to 500 before the kill, but the player still stops at level 2 with the
        // span 20 to 80, 5 stat points and 1 skill point.
        e.reach = 500;
        p.hp = 1;
        p.onPickup(e);
        assertEquals(2, p.level);
        assertEquals(20, p.expFloor);
        assertEquals(80, p.expNext);
        assertEquals(5, p.statPoints);
        assertEquals(1, p.skillPoints);
        assertEquals("a level up heals", p.maxHp, p.hp);
        assertEquals(e.type, p.item);
    }

    @Test
    public void tilesBlockByRunLength() {
        newGame();
        // getTileAt takes pixels and returns 0 for floor, 1 for wall and 2 outside the map. The
        // point (67, 195) is 3 pixels into tile column 4, row 12, with 16-pixel tiles.
        assertEquals("border wall", 1, c.map.getTileAt(5, 100));
        assertEquals("floor", 0, c.map.getTileAt(100, 100));
        assertEquals("inner wall", 1, c.map.getTileAt(4 * 16 + 3, 12 * 16 + 3));
        assertEquals("outside the map", 2, c.map.getTileAt(-1, 100));
        assertEquals(2, c.map.getTileAt(100, 640));
    }

    @Test
    public void keysMapToGameBits() {
        choose(3);
        // Each pair is a key code and the bit it sets. Codes -1 to -5 and the digits 2, 8, 4, 6, 5
        // share the up, down, left, right and fire bits; '#', '*', '0', '1', '3', '7' and '9' each
        // have a bit of their own, and a release clears the field to 0.
        int[][] keys = {{-1, 4}, {50, 4}, {-2, 8}, {56, 8}, {-3, 1}, {52, 1}, {-4, 2}, {54, 2}, {-5, 16}, {53, 16},
                {35, 512}, {42, 256}, {48, 4096}, {49, 128}, {51, 64}, {55, 2048}, {57, 1024}};
        for (int[] k : keys) {
            c.keyPressed(k[0]);
            assertEquals("key " + k[0], k[1], c.keyboard);
            c.keyReleased(k[0]);
            assertEquals(0, c.keyboard);
        }
    }

    @Test
    public void shopPricesAndAFullBag() {
        newGame();
        for (int i = 0; i < 8; i++) {
            // Rolling kind i gives ids 4i to 4i+3. The price is 20(level+1) + 20(quality+1) +
            // extraSum/4, so level 1, quality 0 and extraSum 0 give 60.
            c.rollShopItem(i, i);
            Equipment e = c.shopItems[i];
            assertEquals(i, e.itemId / 4);
            assertTrue(e.level >= 1 && e.level <= p.level);
            assertEquals((e.level + 1) * 20 + (e.qualityLevel + 1) * 20 + e.extraSum / 4, e.price);
        }
        p.level = 9;
        p.stats[5] = 100;
        int common = 0;
        for (int i = 0; i < 200; i++) {
            c.rollShopItem(0, 0);
            common += c.shopItems[0].qualityLevel == 0 ? 1 : 0;
        }
        // 162 is 81% of the 200 rolls.
        assertTrue("luck makes quality 0 rarer than 81%: " + common, common < 162);
        // Bag slots 8 to 15 are filled, so confirming a purchase in the shop must leave the gold
        // unchanged.
        for (int i = 8; i < 16; i++) {
            p.eqs[i].visible = true;
        }
        walk(LEFT, 124);
        press(FIRE);
        press(FIRE);
        int gold = p.items[0];
        press(FIRE);
        press(FIRE);
        assertEquals("nothing bought into a full bag", gold, p.items[0]);
    }

    @Test
    public void sheetsDrawTheirPaletteImages() {
        Sprite ui = (Sprite) Entity.create(19);
        // Entity 19 builds a Sprite sheet of two frames, and this paint call leaves frame 1 as
        // currentFrame.
        assertEquals(2, ui.frames.length);
        ui.paint(MainCanvas.g, 10, 10, 4, 1, 0);
        assertSame(ui.frames[1], ui.currentFrame);
        // a frame number equal to the sheet's count is refused, not read past the tables
        new Sprite2(1, TileMap.spriteTypes[1]).setFrame(TileMap.spriteTypes[1].getFrameCount());
    }
}
