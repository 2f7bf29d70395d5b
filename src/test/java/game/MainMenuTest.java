/*
 * Steps the main menu cursor, which wraps from entry 0 up to 5 and back down to 0, toggles sound
 * twice at entry 2, then climbs three entries from 2 to 5, where FIRE ends the MIDlet.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MainMenuTest extends GameCase {

    @Test
    public void cursorWrapsSoundTogglesAndExitEndsTheMidlet() {
        press(UP);
        assertEquals(5, c.scenestate);
        press(DOWN);
        assertEquals(0, c.scenestate);
        press(DOWN);
        press(DOWN);
        boolean sound = MainCanvas.sound;
        press(FIRE);
        assertEquals(!sound, MainCanvas.sound);
        press(FIRE);
        assertEquals(sound, MainCanvas.sound);
        press(UP);
        press(UP);
        press(UP);
        assertSame(MainCanvas.midlet, MIDletBridge.getCurrentMIDlet());
        // Only keyPressed is called, because press waits for frames and an exiting MIDlet may stop
        // drawing them; the loop then polls until the bridge no longer reports this MIDlet.
        c.keyPressed(FIRE);
        for (int i = 0; MIDletBridge.getCurrentMIDlet() == MainCanvas.midlet; i++) {
            assertTrue("the MIDlet is still current", i < 200);
            sleep(10);
        }
    }
}
