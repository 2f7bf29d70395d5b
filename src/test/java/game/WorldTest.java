/*
 * Walks the first stage's map objects: the story gate that holds the player for a dialog and
 * saves, the passage to stage 15 that waits on plotStep, a patrol, a hazard, the healing spring, a
 * trap's missile, a breakable pot, and the gate that ends the story. Save bytes 22 (plot step) and
 * 28 (stage) are read back with savedRecord.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Test;

public class WorldTest extends GameCase {

    @Test
    public void storyGateHoldsThePlayerTalksAndSaves() throws Exception {
        newGame();
        walk(UP, 400);
        assertEquals("held by the gate", -1, p.state);
        waitForDialog();
        // params[0] of the open task is the dialog line, and each FIRE advances it; after the last
        // line plotStep becomes 4, the player is released to state 0, and step 4 is saved.
        assertEquals(1, MainCanvas.task.params[0]);
        press(FIRE);
        assertEquals(2, MainCanvas.task.params[0]);
        press(FIRE);
        press(FIRE);
        frames(8);
        assertEquals(4, p.plotStep);
        assertEquals(0, p.state);
        assertEquals(4, savedRecord()[22]);
    }

    @Test
    public void passageWaitsForThePlotThenLoadsTheOtherStage() throws Exception {
        newGame();
        walkTo(200, 72);
        // At x 236 the player touches the passage gate, activeSprites[4]. Below plot step 4 it
        // only shows a hint, which FIRE dismisses.
        walk(RIGHT, 236);
        frames(2);
        TaskGate gate = (TaskGate) TileMap.activeSprites[4];
        assertTrue(gate.triggered);
        assertTrue(gate.hintText, gate.hintText.startsWith("\u73b0\u5728\u8fd8\u4e0d\u80fd"));
        press(FIRE);
        assertEquals(10, c.mapstate);
        // With plotStep forced to 4, FIRE at the gate loads stage 15, places the player at (240,
        // 80) and saves the stage in byte 28.
        p.plotStep = 4;
        frames(2);
        press(FIRE);
        waitFor(10);
        frames(2);
        assertEquals(15, c.stage);
        assertEquals(0, TileMap2.version);
        assertEquals(240, p.tileX);
        assertEquals(80, p.tileY);
        assertEquals(15, savedRecord()[28]);
        assertEquals("the raw collision row of stage 15's tiles: floor", 0, c.map.getTileAt(100, 100));
        assertEquals("wall", 1, c.map.getTileAt(5, 100));
    }

    @Test
    public void mapObjectsActOnThePlayer() {
        newGame();
        Enemy patrol = (Enemy) TileMap.activeSprites[8];
        int x = patrol.x;
        frames(3);
        assertTrue("the patrol moves", patrol.x != x);
        walk(RIGHT, 400);
        Enemy hazard = (Enemy) TileMap.activeSprites[7];
        // The test waits until the hazard shows frame 3 before stepping on it, then allows up to
        // 150 frames for it to hit.
        while (hazard.frameIndex != 3) {
            frames(1);
        }
        walk(RIGHT, 420);
        int hp = p.hp;
        for (int i = 0; p.hp == hp && i < 150; i++) {
            frames(1);
        }
        hold(UP, 6);
        assertTrue("the hazard hurts once it is on", p.hp < hp);
        walk(UP, 508);
        frames(2);
        assertEquals("the spring heals", p.maxHp, p.hp);
        walk(UP, 404);
        walk(LEFT, 200);
        walk(UP, 120);
        walk(LEFT, 40);
        hp = p.hp;
        for (int i = 0; p.hp == hp && i < 100; i++) {
            frames(1);
        }
        // The trap's missile takes maxHp / 5, so a player with a maximum of 50 hp loses 10.
        assertEquals("the trap's missile hits", hp - p.maxHp / 5, p.hp);
        walk(RIGHT, 200);
        walk(DOWN, 404);
        walk(LEFT, 140);
        Enemy pot = (Enemy) TileMap.activeSprites[6];
        // The first strike cracks the pot (frame 1), the second breaks it, and spawnData[6][5]
        // records the broken state as 2.
        strike(pot);
        assertEquals(1, pot.frameIndex);
        strike(pot);
        frames(6);
        assertFalse("broken", pot.visible);
        assertEquals(2, c.world.spawnData[6][5]);
    }

    @Test
    public void lastStoryGateShowsTheEnding() {
        newGame();
        talkThroughFirstGate();
        // After the first gate's dialog the passage at (240, 72) opens. On stage 15, killing the
        // enemy near (420, 460) moves the plot to 234, and the gate reached at x 240 plays four
        // lines, then mapstate 18, then the menu.
        walkTo(240, 72);
        press(FIRE);
        waitFor(10);
        frames(2);
        walkTo(420, 460);
        fightForExp();
        assertEquals("the stage's enemy moves the plot on", 234, p.plotStep);
        walkTo(420, 230);
        walk(LEFT, 240);
        waitForDialog();
        for (int i = 0; i < 4; i++) {
            press(FIRE);
        }
        waitFor(18);
        assertEquals(239, p.plotStep);
        waitFor(4);
        assertEquals("the stage index is kept", 15, c.stage);
    }
}
