package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Shared steps of the item job tests (issue 13): a role made through the stand-in's protocol
 * (SocialDriver.Peer), given items in the stand-in's store, logged in with the game into the
 * city; menu choices by their text; and the stand-in role's state read back.
 */
final class ItemsDriver {
    private ItemsDriver() {
    }

    /** Makes the account and role, puts the items (type, count pairs) into its bag, logs in and enters the city. */
    static GameCanvas enterCity(String account, String role, int... items) throws Exception {
        final GameCanvas game = GameDriver.title();
        new SocialDriver.Peer(account, role, false).close();
        for (int i = 0; i < items.length; i += 2) {
            bag(role).add(newItem(items[i], items[i + 1]));
        }
        return SocialDriver.logInToCity(game, account);
    }

    /** Waits for the menu widget to offer the entry with that text, moves its selection there and selects it. */
    static void choose(final int widget, final String label) {
        GameDriver.waitFor("the entry " + label, new GameDriver.Condition() {
            public boolean holds() {
                return GameDriver.game.assets.size() > widget && GameDriver.game.assets.get(widget) instanceof ScrollMenu
                    && GameDriver.game.assets.get(widget).enabled && index((ScrollMenu) GameDriver.game.assets.get(widget), label) >= 0;
            }
        });
        ScrollMenu menu = (ScrollMenu) GameDriver.game.assets.get(widget);
        int index = index(menu, label);
        while (menu.selected != index) {
            GameDriver.press(menu.selected < index ? -2 : -1);
        }
        GameDriver.press(-5);
    }

    private static int index(ScrollMenu menu, String label) {
        for (int i = 0; i < menu.getCount(); i++) {
            if (menu.getCell(i, 0).equals(label)) {
                return i;
            }
        }
        return -1;
    }

    /** Waits until no reply is awaited (the connecting popup is gone) and the screen has settled. */
    static void settle() {
        GameDriver.frames(10);
        GameDriver.waitFor("the reply", new GameDriver.Condition() {
            public boolean holds() {
                return GameDriver.game.connection.writer.readyToSend;
            }
        });
        GameDriver.frames(10);
    }

    /** The stand-in role's bag (a list of server.Item). */
    static List bag(String role) throws Exception {
        return (List) field(role(role), "bag");
    }

    /** An int or other field of the stand-in role (copper, gold, ...). */
    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** The stand-in's role of that name (6-char key made from it). */
    static Object role(String name) throws Exception {
        Object accounts = field(GameDriver.server, "accounts");
        Method find = accounts.getClass().getDeclaredMethod("findRole", String.class);
        find.setAccessible(true);
        return find.invoke(accounts, GameUtils.normalizeKey(name));
    }

    /** How many of an item type the stand-in role's list holds. */
    static int count(List items, int type) throws Exception {
        int n = 0;
        for (Object item : items) {
            if (((Integer) field(item, "type")).intValue() == type) {
                n += ((Integer) field(item, "count")).intValue();
            }
        }
        return n;
    }

    static Object newItem(int type, int count) throws Exception {
        java.lang.reflect.Constructor c = Class.forName("server.Item").getDeclaredConstructor(int.class, int.class);
        c.setAccessible(true);
        return c.newInstance(Integer.valueOf(type), Integer.valueOf(count));
    }
}
