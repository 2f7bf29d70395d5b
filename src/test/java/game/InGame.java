package game;

import javax.microedition.midlet.MIDlet;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Runs a test class inside the game: the MIDlet starts once in MicroEmulator's headless emulator,
 * and the test class is loaded through the MIDlet's class loader, so it sees the game's own
 * classes (and the game finds /res) as on the phone.
 */
public class InGame extends BlockJUnit4ClassRunner {

    public InGame(Class<?> test) throws InitializationError {
        super(load(test));
    }

    private static synchronized Class<?> load(Class<?> test) throws InitializationError {
        try {
            if (MIDletBridge.getCurrentMIDlet() == null) {
                System.setProperty("java.awt.headless", "true");
                Headless.main(new String[] {"game.GameMIDlet"});
                for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == null; i++) {
                    Thread.sleep(50);
                }
            }
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            MIDletClassLoader loader = (MIDletClassLoader) midlet.getClass().getClassLoader();
            loader.addURL(test.getProtectionDomain().getCodeSource().getLocation());
            // JUnit and the tests must see the same annotations and emulator bridge as the runner
            loader.disableClassPreporcessing(org.junit.Test.class);
            loader.disableClassPreporcessing(org.junit.Before.class);
            loader.disableClassPreporcessing(MIDletBridge.class);
            return loader.loadClass(test.getName());
        } catch (Exception e) {
            throw new InitializationError(e);
        }
    }
}
