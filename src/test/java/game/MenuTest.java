/*
 * Checks the paths out of the main menu: the splash and loading sequence started from mapstate 1,
 * the two help screens (mapstates 6 and 7), a new game over an existing save, continuing from a
 * save, and pausing. Each test starts at the menu with the record store emptied.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest extends GameCase {

    @Test
    public void startLoadsEverythingThenShowsTheMenu() {
        // Forcing mapstate 1 with scenestate 0 replays the start sequence, and the loop waits
        // until scenestate reaches 4, the sound question.
        c.mapstate = 1;
        c.scenestate = 0;
        long start = System.currentTimeMillis();
        while (c.scenestate < 4) {
            frames(1);
        }
        assertTrue("three splash screens of 1.7 s", System.currentTimeMillis() - start >= 5100);
        press(SOFT_LEFT);
        assertTrue("yes turns sound on", MainCanvas.sound);
        waitFor(4);
        // By the time the menu shows, all 54 animation types and 8 faces must be loaded.
        for (int i = 0; i < 54; i++) {
            assertNotNull("animation " + i, TileMap.spriteTypes[i]);
        }
        for (int i = 0; i < 8; i++) {
            assertNotNull("face " + i, MainCanvas.faceImages[i]);
        }
        assertNotNull(c.getLine(c.menuText, 12));
        assertEquals(15, Enemy2.statRows.length);
        assertEquals(0, c.scenestate);
        assertEquals(6, c.camDX);
    }

    @Test
    public void helpPagesTurnAndShowExportCodes() {
        // saveGame(2) writes an export record first, so the second help page has a code to show
        // after its fixed prefix.
        c.saveGame(2);
        choose(3);
        assertEquals(6, c.mapstate);
        // The first help screen shows text entry 3 of /res/level.bin, and the second screen,
        // opened from entry 4, shows text entry 4.
        assertEquals(c.loadText(3, "/res/level.bin"), c.strTxt);
        press(SOFT_LEFT);
        assertEquals("second page", 1, c.submenu);
        press(SOFT_LEFT);
        assertTrue(c.strTxt, c.strTxt.startsWith("\u4e3b\u89d2\u5bc6\u7801: "));
        press(SOFT_RIGHT);
        assertEquals(4, c.mapstate);
        choose(4);
        assertEquals(7, c.mapstate);
        assertEquals(c.loadText(4, "/res/level.bin"), c.strTxt);
    }

    @Test
    public void newGameStartsTheStageAndAsksBeforeOverwriting() throws Exception {
        newGame();
        assertEquals(0, c.stage);
        assertEquals(1, p.level);
        assertTrue(p.visible);
        assertEquals(240, p.tileX);
        assertEquals(580, p.tileY);
        // plotStep and its saved copy are set to 9 before saveGame(0), so the record's byte 22 is
        // non-zero; reading 0 afterwards proves the new game's save replaced it.
        p.plotStep = p.savedPlotStep = 9;
        c.saveGame(0);
        press(SOFT_LEFT);
        choose(0);
        assertEquals("overwrite prompt", 15, c.mapstate);
        press(SOFT_RIGHT);
        assertEquals(4, c.mapstate);
        // FIRE on entry 0 brings the overwrite prompt back, and this time SOFT_LEFT confirms and
        // the stage starts.
        press(FIRE);
        press(SOFT_LEFT);
        waitFor(10);
        assertEquals("the save was overwritten", 0, savedRecord()[22]);
    }

    @Test
    public void continueRestoresTheSave() throws Exception {
        // With the store empty, Continue shows mapstate 13, which SOFT_RIGHT dismisses.
        choose(1);
        assertEquals("no record", 13, c.mapstate);
        press(SOFT_RIGHT);
        newGame();
        talkThroughFirstGate();
        // The gate has already saved plot step 4, so zeroing plotStep in memory and still reading
        // 4 after Continue shows the value came from the record.
        p.plotStep = 0;
        press(SOFT_LEFT);
        choose(1);
        waitFor(10);
        assertEquals(4, p.plotStep);
        assertEquals(0, c.stage);
    }

    @Test
    public void pauseAndResumeKeepThePlay() {
        newGame();
        walk(LEFT, 200);
        int x = p.x;
        press(SOFT_LEFT);
        assertEquals(4, c.mapstate);
        // Pausing puts the cursor on entry 6, resume, and FIRE returns to play with the player's x
        // unchanged.
        assertEquals("resume entry", 6, c.scenestate);
        assertEquals(7, c.camDX);
        press(FIRE);
        assertEquals(10, c.mapstate);
        assertEquals(x, p.x);
        MainCanvas.sound = true;
        // A platform pause also drops to the menu, and it turns sound off even though sound was
        // just set on.
        MainCanvas.midlet.pauseApp();
        assertEquals(4, c.mapstate);
        assertFalse(MainCanvas.sound);
        press(FIRE);
        assertEquals(10, c.mapstate);
    }
}
