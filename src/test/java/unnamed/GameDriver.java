package unnamed;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import main.GameMIDlet;

import org.microemu.app.Headless;

import server.GameServer;

/**
 * Starts the stand-in server on a free loopback port and the real MIDlet in MicroEmulator's
 * Headless, pointed at that server by the Server-URL attribute of a JAD file, and drives it by
 * key presses. One game and one server per JVM (surefire forks a JVM per test class).
 */
public final class GameDriver {
    public interface Condition {
        boolean holds();
    }

    public static GameServer server;
    public static GameCanvas game;

    private GameDriver() {
    }

    public static synchronized GameCanvas start() throws Exception {
        if (game != null) {
            return game;
        }
        server = new GameServer(0).start();
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        Writer out = new OutputStreamWriter(new FileOutputStream(jad), "UTF-8");
        out.write("MIDlet-1: Game, , main.GameMIDlet\nMIDlet-Name: Game\nMIDlet-Vendor: Game\n"
                + "MIDlet-Version: 1.3.1\nServer-URL: socket://127.0.0.1:" + server.port() + "\n");
        out.close();
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320", "--propertiesjad",
            jad.getPath(), "main.GameMIDlet"});
        game = GameMIDlet.getInstance().engine;
        return game;
    }

    /** Waits up to 40 s for the condition; fails the test with what was awaited otherwise. */
    public static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + 40000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " (state code " + game.stateCode + ")");
            }
            frames(1);
        }
    }

    public static void frames(int n) {
        try {
            Thread.sleep((long) n * GameConfig.cellSize);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** One key press and release, a few frames apart, as a user's thumb gives them. */
    public static void press(int key) {
        game.keyPressed(key);
        frames(3);
        // A release before the game's frame has taken the key drops it: under load, wait for it
        // (not for the direction keys, which walk as long as they are held).
        BaseScreen screen = game.keyHandler.waitingReply ? (BaseScreen) game.keyHandler : game.currentScreen;
        boolean walk = key == 50 || key == 52 || key == 54 || key == 56 || (key <= -1 && key >= -4);
        for (int i = 0; i < 30 && !walk && screen.key == key; i++) {
            frames(1);
        }
        game.keyReleased(key);
        frames(3);
    }

    /** Starts the game and answers its music prompt with no: the title menu shows. */
    public static GameCanvas title() throws Exception {
        start();
        waitFor("the music prompt", new Condition() {
            public boolean holds() {
                return game.stateCode == 2 && game.stateChanged;
            }
        });
        for (int i = 0; i < 5 && game.stateCode == 2; i++) { // a press in a slow frame can be lost
            frames(2);
            press(-7);
        }
        waitFor("the title menu", new Condition() {
            public boolean holds() {
                return game.stateCode == 3 && game.stateChanged;
            }
        });
        frames(2); // onShow sets stateChanged before it builds the menu
        return game;
    }
}
