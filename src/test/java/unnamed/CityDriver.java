package unnamed;

import static org.junit.Assert.assertEquals;

/**
 * Shared steps of the city job tests (issue 11): logging in to the city,
 * walking by holding a direction key as a user does, and picking entries of the NPC menus.
 */
final class CityDriver {
    private CityDriver() {
    }

    static PlayerData player() {
        return GameDriver.game.mainScreen.player;
    }

    /** Holds the key until the condition holds, then lets it go. */
    static void walk(int key, GameDriver.Condition arrived) {
        GameDriver.game.keyPressed(key);
        try {
            GameDriver.waitFor("the walk with key " + key, arrived);
        } finally {
            GameDriver.game.keyReleased(key);
            GameDriver.frames(3);
        }
    }

    /** Walks up or down to y, then left or right to x (within one step). */
    static void walkTo(final int x, final int y) {
        final PlayerData p = player();
        if (Math.abs(p.anchorY - y) > 5) {
            walk(p.anchorY > y ? -1 : -2, new GameDriver.Condition() {
                public boolean holds() {
                    return Math.abs(p.anchorY - y) <= 5;
                }
            });
        }
        if (Math.abs(p.anchorX - x) > 5) {
            walk(p.anchorX > x ? -3 : -4, new GameDriver.Condition() {
                public boolean holds() {
                    return Math.abs(p.anchorX - x) <= 5;
                }
            });
        }
    }

    /** Walks up to the NPC of that name and opens its menu (code 105). */
    static void openNpc(String name) {
        Behavior npc = null;
        for (int i = 0; i < GameDriver.game.cityScene.cityMap.npcs.size(); i++) {
            Behavior each = (Behavior) GameDriver.game.cityScene.cityMap.npcs.elementAt(i);
            if (each.name.equals(name)) {
                npc = each;
            }
        }
        walkTo(npc.anchorX - 20, npc.anchorY);
        GameDriver.press(-5);
        GameDriver.waitFor("the NPC menu", new GameDriver.Condition() {
            public boolean holds() {
                return GameDriver.game.stateCode == 105 && GameDriver.game.assets.size() > 0;
            }
        });
    }

    /** Moves the focused menu down to the entry and selects it. */
    static void choose(String label) {
        for (int i = 0; i < 12 && !GameDriver.game.assets.current().text.equals(label); i++) {
            GameDriver.press(-2);
        }
        assertEquals(label, GameDriver.game.assets.current().text);
        GameDriver.press(-5);
    }

    /** The -7 menu's 退出游戏, answered 是. */
    static void logOut() {
        GameDriver.press(-7);
        choose("退出游戏 ");
        awaitPopup("是否要退出游戏?");
        GameDriver.press(-5); // 是
    }

    static void awaitState(final int code) {
        GameDriver.waitFor("state code " + code, new GameDriver.Condition() {
            public boolean holds() {
                return GameDriver.game.stateCode == code && GameDriver.game.stateChanged;
            }
        });
    }

    /** The text of the popup on top, or "" when none shows. */
    static String popup() {
        WidgetList display = GameDriver.game.assets;
        for (int i = display.size() - 1; i >= 0; i--) {
            if (display.get(i) instanceof OptionPopup) {
                return display.get(i).text;
            }
        }
        return "";
    }

    /** Waits for a popup whose text holds the words. */
    static void awaitPopup(final String words) {
        GameDriver.waitFor("a popup with " + words, new GameDriver.Condition() {
            public boolean holds() {
                return popup().indexOf(words) >= 0;
            }
        });
    }
}
