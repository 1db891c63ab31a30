package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import server.ServerAccess;

/** Issue 14, guild: a guild created at the guild officer and joined by a second role, whom its leader approves. */
public class GuildTest {
    private static GameCanvas game;

    @Test
    public void guildCreatedAndJoinedBySecondRole() throws Exception {
        GameDriver.start();
        new SocialDriver.Peer("alice", "alice", false).close();
        ServerAccess.setRole(GameDriver.server, "alice_", 20, 25000); // creating needs level 20 and 20000 copper
        SocialDriver.Peer bob = new SocialDriver.Peer("bob", "bob", true);
        game = SocialDriver.enterCity("alice", "alice");

        walk(-4, true, 240); // to the guild officer (World: 公会管理员 at 240,340)
        walk(-2, false, 330);
        SocialDriver.press(-5);
        await("the officer's menu", 105);
        SocialDriver.press(-2);
        SocialDriver.press(-2);
        assertEquals("创建公会", game.assets.current().text);
        SocialDriver.press(-5);
        await("the create form", 70);
        ((TextInputItem) game.assets.get(1)).setText("龙门");
        SocialDriver.press(-6);
        GameDriver.waitFor("创建成功", new GameDriver.Condition() {
            public boolean holds() {
                return game.assets.hasHero && game.assets.current().text.equals("创建成功");
            }
        });
        assertEquals("龙门", game.mainScreen.player.guildName);
        assertEquals(5000, game.mainScreen.player.energy);
        assertEquals("龙门:4", ServerAccess.guildOf(GameDriver.server, "alice_"));
        SocialDriver.press(-5);
        await("the city", 100);

        bob.send(162, "龙门"); // the second role applies
        assertEquals("SYSTEM1", bob.await(162));

        SocialDriver.menu(2, 3); // 社交 > 公会
        GameDriver.waitFor("the guild info", new GameDriver.Condition() {
            public boolean holds() {
                return game.stateCode == 75 && game.guildScreen.guildInfo[6].equals("alice_") && !game.assets.hasHero;
            }
        });
        SocialDriver.press(-4); // the 公会成员 tab
        awaitRow("the member list", 0, "alice");
        SocialDriver.press(-6);
        SocialDriver.press(-2);
        assertEquals("申请列表", game.assets.current().text);
        SocialDriver.press(-6);
        awaitRow("the applications", 0, "bob");
        SocialDriver.press(-6);
        SocialDriver.press(-2);
        assertEquals("批准入会", game.assets.current().text);
        SocialDriver.press(-6);

        assertEquals("SYSTEM21|龙门", bob.await(164)); // the second role's client joins (KeyHandler 164)
        assertEquals("龙门:2", ServerAccess.guildOf(GameDriver.server, "bob___"));
        GameDriver.waitFor("the applications emptied", new GameDriver.Condition() {
            public boolean holds() {
                return game.stateCode == 78 && list() != null && list().getCount() == 0 && !game.assets.hasHero;
            }
        });
        SocialDriver.press(-7);
        awaitRow("the new member", 1, "bob");
        assertEquals(2, list().getCount());
    }

    /** Waits for a list (widget 1, no popup over it) whose row holds that name. */
    private static void awaitRow(String what, final int row, final String name) {
        GameDriver.waitFor(what, new GameDriver.Condition() {
            public boolean holds() {
                return !game.assets.hasHero && list() != null && list().getCell(row, 0).equals(name);
            }
        });
    }

    /** The guild screens' list (widget 1), or null while a screen is being built. */
    private static ScrollMenu list() {
        try {
            return (ScrollMenu) game.assets.get(1);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Waits for a screen (state code) built and with no popup (a reply closes its 连接中). */
    private static void await(String what, final int stateCode) {
        GameDriver.waitFor(what, new GameDriver.Condition() {
            public boolean holds() {
                return game.stateCode == stateCode && game.stateChanged && !game.assets.hasHero;
            }
        });
    }

    /** Holds a direction key until the hero's x (or y) is near the target. */
    private static void walk(int key, boolean x, int target) {
        PlayerData hero = game.mainScreen.player;
        game.keyPressed(key);
        for (int i = 0; i < 200 && Math.abs((x ? hero.anchorX : hero.anchorY) - target) > 5; i++) {
            GameDriver.frames(1);
        }
        game.keyReleased(key);
        GameDriver.frames(3);
    }
}
