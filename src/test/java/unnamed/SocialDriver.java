package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Shared steps of the social job tests (issue 14): the game's own role logged in through the
 * title menu and login form into the city, and a second player: a raw-socket peer that logs in
 * its role through the stand-in's protocol, as the client does, and reads what reaches it.
 */
final class SocialDriver {
    private SocialDriver() {
    }

    /** Makes the account and role (through a peer), then logs in with the game and enters the city. */
    static GameCanvas enterCity(String account, String role) throws Exception {
        GameCanvas game = GameDriver.game != null && GameDriver.game.stateCode == 3 ? GameDriver.game : GameDriver.title();
        new Peer(account, role, false).close();
        return logInToCity(game, account);
    }

    /** From the title menu: the first server group, the login form (password = account), the notices, the role list, the city. */
    static GameCanvas logInToCity(final GameCanvas game, String account) {
        LoginDriver.toLoginForm();
        ((TextInputField) game.assets.get(0)).setText(account);
        ((TextInputField) game.assets.get(1)).setText(account);
        GameDriver.press(-5);
        LoginDriver.shown(136); // the notice pages: select goes on
        GameDriver.press(-5);
        GameDriver.waitFor("the role list", new GameDriver.Condition() {
            public boolean holds() {
                return game.stateCode == 6 && game.stateChanged;
            }
        });
        GameDriver.press(-5);
        GameDriver.waitFor("the city", new GameDriver.Condition() {
            public boolean holds() {
                return game.stateCode == 100 && game.stateChanged && game.cityScene != null
                    && game.cityScene.cityMap.background != null;
            }
        });
        return game;
    }

    /** Opens the city's main menu (-7) at tab `tab`, and in tabs 人物/社交 the entry at `row`. */
    static void menu(int tab, int row) {
        if (!GameDriver.game.assets.get(0).enabled) {
            GameDriver.press(-7);
        }
        while (((ScrollMenu) GameDriver.game.assets.get(0)).selected != tab) {
            GameDriver.press(((ScrollMenu) GameDriver.game.assets.get(0)).selected < tab ? -2 : -1);
        }
        GameDriver.press(-5);
        for (int i = 0; i < row; i++) {
            GameDriver.press(-2);
        }
        if (row >= 0) {
            GameDriver.press(-5);
        }
        GameDriver.frames(5);
    }

    /** Types the text into the text box on show and confirms it (its OK command), as a user does. */
    static void type(String text) throws Exception {
        GameDriver.frames(3);
        javax.microedition.lcdui.TextBox box = (javax.microedition.lcdui.TextBox)
            javax.microedition.lcdui.Display.getDisplay(main.GameMIDlet.getInstance()).getCurrent();
        box.setString(text);
        for (java.lang.reflect.Field f : box.getClass().getDeclaredFields()) {
            if (f.getType() == javax.microedition.lcdui.Command.class) {
                f.setAccessible(true);
                ((javax.microedition.lcdui.CommandListener) box).commandAction(
                    (javax.microedition.lcdui.Command) f.get(box), box);
            }
        }
        GameDriver.frames(3);
    }

    /** A private field of a game object, read as its screen shows it. */
    static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** A press held until the screen took it: a short press falls between two slow frames (GameDriver.press). */
    static void press(int key) {
        GameCanvas game = GameDriver.game;
        game.keyPressed(key);
        BaseScreen screen = game.keyHandler.waitingReply ? (BaseScreen) game.keyHandler : game.currentScreen;
        for (int i = 0; i < 30 && screen.key == key; i++) {
            GameDriver.frames(1);
        }
        game.keyReleased(key);
        GameDriver.frames(2);
    }

    /** The peer invites the player's role to a team (211): the inviter's reply, once the prompt shows. */
    static String invite(Peer peer, String role) throws IOException {
        peer.send(211, role);
        String reply = peer.await(211);
        GameDriver.waitFor("the invite prompt", new GameDriver.Condition() {
            public boolean holds() {
                return GameDriver.game.keyHandler.waitingReply;
            }
        });
        return reply;
    }

    /** A second client on its own socket: registers or logs in (password = account), creates and enters a role. */
    static final class Peer {
        /** Every peer made: a socket nothing refers to is closed when collected, and its role goes offline. */
        private static final java.util.List<Peer> ALL = new java.util.ArrayList<Peer>();
        final String name;
        private final Socket socket;
        private final DataInputStream in;
        private final DataOutputStream out;

        Peer(String account, String role, boolean enter) throws IOException {
            name = GameUtils.normalizeKey(role);
            socket = new Socket("127.0.0.1", GameDriver.server.port());
            socket.setSoTimeout(20000);
            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
            ALL.add(this);
            String key = GameUtils.normalizeKey(account);
            send(2, key + key);
            if (!await(2).startsWith("SYSTEM1")) { // the account is there already: log in to it
                send(4, key + key);
                await(4);
            }
            send(3, name + "|0");
            await(3);
            if (enter) {
                send(5, name);
                await(5);
            }
        }

        void send(int type, String body) throws IOException {
            byte[] bytes = ("000000" + body).getBytes(StandardCharsets.UTF_8);
            out.write(new byte[] {1, (byte) (8 + bytes.length), 0, 1});
            out.writeInt(type);
            out.write(bytes);
            out.flush();
        }

        /** The next frame of that type (others are skipped): its text, the 6-char header first. */
        String await(int type) throws IOException {
            while (true) {
                int size = in.readInt();
                in.readUnsignedByte();
                in.readUnsignedByte();
                int got = in.readInt();
                byte[] body = new byte[size - 10];
                in.readFully(body);
                String text = new String(body, StandardCharsets.UTF_8);
                if (got == type) {
                    return text;
                }
            }
        }

        void close() throws IOException {
            socket.close();
        }
    }
}
