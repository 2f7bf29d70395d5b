/*
 * Plays the first stage through the key handlers and checks walking and the camera, the zone
 * spawner's enemies, the skills, potions, chest drops and death. The tests read the static sprite
 * pools in TileMap and the player's fields, and every wait is bounded by GameCase's frame deadline
 * or its iteration asserts.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Test;

public class PlayTest extends GameCase {

    @Test
    public void walkingMovesTheCameraAndStopsAtWalls() {
        newGame();
        int camX = c.camX;
        c.keyPressed(RIGHT);
        frames(3);
        // Three frames with RIGHT held are enough for the walking animation to reach frame 3.
        assertEquals("walking (state 1) to the right shows frame 3", 3, p.frameIndex);
        walk(RIGHT, 300);
        assertTrue(p.tileX >= 300);
        assertTrue("camera follows", c.camX > camX);
        walk(LEFT, 0);
        assertEquals("the border wall stops the player", 16 + 8 + 1, p.tileX);
        // Key '9' toggles the map view on and off, and key '7' turns the message view on.
        press('9');
        assertTrue(c.showMap);
        press('9');
        assertFalse(c.showMap);
        press('7');
        assertTrue(c.showMessage);
    }

    @Test
    public void zoneEnemiesChaseHitAndGiveExpUntilALevelUp() {
        newGame();
        // The point (360, 300) lies inside a spawn zone, and whichever of effects[0] and
        // effects[1] it is counts the zone's placed enemies.
        walkTo(360, 300);
        assertTrue("the zone spawned", TileMap.effects[0].count > 0 || TileMap.effects[1].count > 0);
        int hp = p.hp;
        // Standing idle for 400 frames must cost hp without killing a level-1 player, who must
        // still be in play, mapstate 10.
        frames(400);
        assertEquals("a new player among the zone's enemies lasts 400 frames, ten seconds here", 10, c.mapstate);
        assertTrue("an enemy hit the player", p.hp < hp);
        // fightForExp returns after each gain in exp, so it is repeated until the level rises; the
        // last kill's type stays in p.item, 22 here.
        while (p.level == 1) {
            fightForExp();
        }
        assertEquals("the kill is kept for the transform skill", 22, p.item);
    }

    @Test
    public void aZoneAskingForMoreThanItsFiveSlotsIsEmptiedByTheirDeaths() {
        newGame();
        // The zone's tileInfo entry is changed before the player walks in, so the spawner reads
        // the new value when it starts; the active zone is whichever effects entry has a non-zero
        // state.
        c.world.tileInfo[0][23] = 7;
        walkTo(360, 300);
        Spawner zone = TileMap.effects[0].state != 0 ? TileMap.effects[0] : TileMap.effects[1];
        for (int i = 0; i < zone.slots.length; i++) {
            zone.slots[i].state = 7;
        }
        frames(2);
        assertEquals("each placed enemy that dies is counted off", 0, zone.count);
    }

    @Test
    public void skillsCostManaAndRun() {
        newGame();
        int mp = p.mp;
        int defence = p.stats[6];
        // A new player's selected skill is 6; '3' casts it, which costs getCost(6) mana and raises
        // stats[6].
        assertEquals(6, p.attackType);
        press('3');
        frames(8);
        assertEquals(mp - p.getCost(6), p.mp);
        assertTrue("defence buff", p.stats[6] > defence);
        // '1' moves to the next usable skill, and '#' refills mana between casts so that each
        // later cast can be paid.
        press('1');
        assertEquals("skills 7, 8, 0 and 1 are skipped", 2, p.attackType);
        press('#');
        press('3');
        frames(8);
        assertTrue("the companion is out", c.squad.visible);
        assertSame(c.squad, c.focus);
        press('1');
        assertEquals(3, p.attackType);
        press('#');
        press('3');
        frames(6);
        // Pool 1 of m_asaAnimSets holds the projectiles, so any visible entry there means a shot
        // is in flight.
        int shots = 0;
        for (int i = 0; i < TileMap.m_asaAnimSets[1].length; i++) {
            shots += TileMap.m_asaAnimSets[1][i].visible ? 1 : 0;
        }
        assertTrue("a projectile flies", shots > 0);
        // Setting item to 22 records a kill, which makes skill 1 selectable; two presses of '1'
        // then go from 3 to 1.
        p.item = 22;
        press('1');
        press('1');
        assertEquals("skill 1 once an enemy was killed", 1, p.attackType);
        press('#');
        press('3');
        frames(8);
        assertSame("transformed into the killed enemy", TileMap.spriteTypes[22], p.sheet);
    }

    @Test
    public void potionsRefillAndCountDown() {
        newGame();
        p.hp = 1;
        p.mp = 0;
        // '*' drinks from items[1] and '#' from items[2]; each drink fills that bar to its maximum
        // and lowers the count, to 2 here.
        press('*');
        assertEquals(p.maxHp, p.hp);
        assertEquals(2, p.items[1]);
        press('#');
        assertEquals(p.maxMp, p.mp);
        assertEquals(2, p.items[2]);
    }

    @Test
    public void chestItemsArePickedUp() {
        newGame();
        walkTo(40, 400);
        // activeSprites[5] is the chest near (40, 400). A strike opens it (frame 1) and drops
        // items into the first eight entries of pool 2.
        strike(TileMap.activeSprites[5]);
        assertEquals("chest opened", 1, TileMap.activeSprites[5].frameIndex);
        Equipment item = null;
        for (int i = 0; i < 8; i++) {
            if (TileMap.m_asaAnimSets[2][i].visible) {
                item = (Equipment) TileMap.m_asaAnimSets[2][i];
            }
        }
        assertNotNull("the chest dropped items", item);
        walk(DOWN, 416);
        // Sprite coordinates carry 10 fraction bits, so >> 10 gives the pixel value that walk
        // compares with tileX and tileY.
        walkTo(item.x >> 10, item.y >> 10);
        frames(2);
        item = p.nearbyItem;
        assertNotNull("an item is in reach", item);
        int id = item.itemId;
        hold(FIRE, 3);
        assertFalse(item.visible);
        // Ids of 32 and above count as found without a bag slot, since readFrom leaves such ids
        // hidden; slots 0 and 8 are skipped because they hold the starting equipment.
        boolean found = id >= 32;
        for (int i = 0; i < 16; i++) {
            found |= p.eqs[i].visible && p.eqs[i].itemId == id && i != 8 && i != 0;
        }
        assertTrue("the item is in the bag", found);
    }

    @Test
    public void deathCostsExpSavesAndReturnsToTheMenu() throws Exception {
        newGame();
        // With exp 10 and an exp floor of 0, death leaves 6 exp, and the save written on the death
        // screen (mapstate 8) holds full hp.
        p.exp = 10;
        p.expFloor = 0;
        p.takeDamage(p.hp, 0);
        waitFor(8);
        assertEquals(6, p.exp);
        assertEquals("hp is saved full", p.maxHp, savedRecord()[29]);
        waitFor(4);
        assertEquals(6, c.camDX);
    }
}
