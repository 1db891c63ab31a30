package unnamed;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts MicroEmulator's device without a window, in the test's own class loader, so lcdui
 * classes (Font, Image, Graphics) work in tests. Shared by the tests that need them.
 */
public final class Emulator {
    /** A MIDlet that does nothing: it only gives the emulator a device to run. */
    public static final class Idle extends MIDlet {
        protected void startApp() {
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
        }
    }

    private Emulator() {
    }

    /** Enough for Font and Image: starts the idle MIDlet unless some MIDlet already runs. */
    public static synchronized void start() {
        if (MIDletBridge.getCurrentMIDlet() == null) {
            start(Idle.class.getName());
        }
    }

    /** Starts the named MIDlet (e.g. "main.GameMIDlet") unless it is the one running. */
    public static synchronized void start(String midletClass) {
        MIDlet current = MIDletBridge.getCurrentMIDlet();
        if (current != null && current.getClass().getName().equals(midletClass)) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclassloader", "system", midletClass});
    }
}
