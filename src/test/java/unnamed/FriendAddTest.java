package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Issue 14, friends: a friend added by name shows in the list, online; an unknown name is refused. */
public class FriendAddTest {
    private static GameCanvas game;

    @Test
    public void friendAddedByNameAndUnknownNameRefused() throws Exception {
        game = SocialDriver.enterCity("alice", "alice");
        new SocialDriver.Peer("bob", "bob", true); // online
        SocialDriver.menu(2, 0); // 社交 → 好友
        add("bob");
        ScrollMenu list = (ScrollMenu) game.assets.get(1);
        assertEquals("bob", list.getCell(0, 0));
        assertEquals("在线", list.getCell(0, 1));
        add("nobody");
        assertEquals("无此玩家", game.assets.current().text);
    }

    /** -6 opens the list's menu, -6 on 添加好友 the name form, which sends it with 确定. */
    private static void add(String name) throws Exception {
        GameDriver.waitFor("the friend list", new GameDriver.Condition() {
            public boolean holds() {
                return game.stateCode == 50 && game.stateChanged && !game.assets.hasHero;
            }
        });
        GameDriver.press(-6);
        while (!game.assets.current().text.equals("添加好友")) {
            GameDriver.press(-2);
        }
        GameDriver.press(-6);
        GameDriver.press(-5);
        SocialDriver.type(name);
        GameDriver.press(-2);
        GameDriver.press(-5);
        GameDriver.waitFor("the reply", new GameDriver.Condition() {
            public boolean holds() {
                return game.stateCode == 50 && game.stateChanged && (game.assets.hasHero
                    ? !game.assets.current().text.startsWith("连接中") : ((ScrollMenu) game.assets.get(1)).getCount() > 0);
            }
        });
    }
}
