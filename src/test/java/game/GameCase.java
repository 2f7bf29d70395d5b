package game;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.runner.RunWith;

/**
 * Drives the running game with its own key handlers. Each test starts at the main menu with an
 * empty record store.
 */
@RunWith(InGame.class)
public abstract class GameCase {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    MainCanvas c;
    Player2 p;

    @Before
    public void toMenu() throws Exception {
        c = MainCanvas.midlet.canvas;
        for (int i = 0; c.mapstate != 4 || c.scenestate < 0; i++) {
            assertTrue("stuck in mapstate " + c.mapstate, i < 400);
            if (c.mapstate == 1 && c.scenestate == 4 || c.mapstate == 6 || c.mapstate == 7 || c.mapstate == 13
                    || c.mapstate == 15 || c.mapstate == 12 && c.submenu != 3) {
                press(SOFT_RIGHT);
            } else if (c.mapstate == 10) {
                press(SOFT_LEFT);
            } else if (c.mapstate == 12) {
                press(c.scenestate == 2 ? FIRE : DOWN);
            } else {
                frames(1);
            }
        }
        RecordStore store = RecordStore.openRecordStore("MK", true);
        for (RecordEnumeration e = store.enumerateRecords(null, null, false); e.hasNextElement(); ) {
            store.deleteRecord(e.nextRecordId());
        }
        store.closeRecordStore();
        c.exportRecordId = -1;
        p = c.player;
    }

    /** The first record of the game's store, as the game's own loader reads it. */
    static byte[] savedRecord() throws Exception {
        RecordStore store = RecordStore.openRecordStore("MK", false);
        RecordEnumeration e = store.enumerateRecords(null, null, false);
        byte[] record = e.hasNextElement() ? store.getRecord(e.nextRecordId()) : null;
        store.closeRecordStore();
        return record;
    }

    /** New game from the main menu, played until the stage runs. */
    void newGame() {
        choose(0);
        waitFor(10);
        frames(2);
        p = c.player;
    }

    /** Moves the main menu cursor to the entry and selects it. */
    void choose(int entry) {
        while (c.scenestate != entry) {
            press(DOWN);
        }
        press(FIRE);
    }

    void press(int key) {
        c.keyPressed(key);
        frames(2);
        c.keyReleased(key);
        frames(2);
    }

    void hold(int key, int ticks) {
        c.keyPressed(key);
        frames(ticks);
        c.keyReleased(key);
        frames(1);
    }

    /** Holds an arrow key until the player reaches the pixel line, stops moving, or is held. */
    void walk(int key, int target) {
        boolean across = key == LEFT || key == RIGHT;
        c.keyPressed(key);
        for (int still = 0, last = -1; still < 8 && p.state != -1; ) {
            int pos = across ? p.tileX : p.tileY;
            if (key == LEFT || key == UP ? pos <= target : pos >= target) {
                break;
            }
            still = pos == last ? still + 1 : 0;
            last = pos;
            frames(1);
        }
        c.keyReleased(key);
        frames(2);
    }

    void walkTo(int x, int y) {
        walk(x < p.tileX ? LEFT : RIGHT, x);
        walk(y < p.tileY ? UP : DOWN, y);
    }

    /** Turns toward the target with a one-tick step and strikes once. */
    void strike(Sprite2 target) {
        hold(toward(target), 1);
        hold(FIRE, 4);
    }

    /** The arrow key along the longer axis from the player to the sprite. */
    int toward(Sprite2 s) {
        return Math.abs(s.x - p.x) > Math.abs(s.y - p.y) ? (s.x > p.x ? RIGHT : LEFT) : (s.y > p.y ? DOWN : UP);
    }

    /** The nearest living enemy of the stage's pools, or null. */
    Enemy2 nearestEnemy() {
        Enemy2 best = null;
        for (int t = 0; t < TileMap.m_asaAnimSets.length; t++) {
            for (int i = 0; TileMap.m_asaAnimSets[t] != null && i < TileMap.m_asaAnimSets[t].length; i++) {
                Sprite2 s = TileMap.m_asaAnimSets[t][i];
                if (s instanceof Enemy2 && s.visible && ((Enemy2) s).state < 6
                        && (best == null || distance(s) < distance(best))) {
                    best = (Enemy2) s;
                }
            }
        }
        return best;
    }

    int distance(Sprite2 s) {
        return Math.abs(s.x - p.x) + Math.abs(s.y - p.y) >> 10;
    }

    /** Fights the nearest enemies, drinking a potion when hurt, until the player's exp grows. */
    void fightForExp() {
        int exp = p.exp;
        for (int i = 0; p.exp == exp; i++) {
            assertTrue("no kill", i < 200);
            assertEquals("the player died", 10, c.mapstate);
            if (p.hp < 12) {
                press('*');
            }
            Enemy2 e = nearestEnemy();
            if (e == null) {
                frames(1);
            } else if (Math.abs(e.x - p.x) >> 10 > 20 || Math.abs(e.y - p.y) >> 10 > 20) {
                hold(toward(e), 2);
            } else {
                strike(e);
            }
        }
    }

    /** Walks up into the start stage's story gate and taps through its dialog. */
    void talkThroughFirstGate() {
        walk(UP, 400);
        for (int i = 0; p.plotStep == 0; i++) {
            assertTrue("the dialog ends", i < 100);
            press(FIRE);
        }
        frames(8);
    }

    void waitForDialog() {
        for (int i = 0; MainCanvas.task == null; i++) {
            assertTrue("the dialog opens", i < 100);
            frames(1);
        }
    }

    void frames(int n) {
        long end = c.frameCount + n;
        long deadline = System.currentTimeMillis() + 5000 + 100L * n;
        while (c.frameCount < end) {
            assertTrue("the game stopped drawing in mapstate " + c.mapstate, System.currentTimeMillis() < deadline);
            sleep(2);
        }
    }

    void waitFor(int mapstate) {
        for (int i = 0; c.mapstate != mapstate; i++) {
            assertTrue("mapstate " + c.mapstate + " never became " + mapstate, i < 500);
            frames(1);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
