package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;

/** 留言板: a post and its reply made in the game show in its lists, as reloaded after each is sent. */
public class MessageBoardTest {
    @Test
    public void postAndReplyShowInTheBoardsLists() throws Exception {
        GameCanvas game = SocialDriver.enterCity("boarda", "poster");
        GameDriver.press(-7); // the main menu
        for (int i = 0; i < 6; i++) {
            GameDriver.press(-2);
        }
        GameDriver.press(-5); // 留言板: 官方公告
        awaitList(game, "开服公告");
        GameDriver.press(-4); // 主留言区, empty so far
        GameDriver.waitFor("the empty board", new GameDriver.Condition() {
            public boolean holds() {
                return game.stateCode == 9 && !game.assets.hasHero && game.assets.size() > 2
                    && ((ScrollMenu) game.assets.get(2)).getCount() == 0;
            }
        });
        GameDriver.press(-5); // fire on the empty list opens nothing, and the board goes on
        GameDriver.press(-6);
        GameDriver.press(-2);
        GameDriver.press(-6); // 发布留言
        ((TextInputItem) game.assets.get(1)).setText("第一帖");
        ((TextInputItem) game.assets.get(2)).setText("大家好");
        GameDriver.press(-6);
        awaitList(game, "第一帖");
        Vector rows = items(game); // the main board's rows: title, poster, thread id
        assertEquals("第一帖|poster", rows.elementAt(0) + "|" + rows.elementAt(1));

        GameDriver.press(-5); // the thread
        GameDriver.press(-6);
        GameDriver.press(-6); // 回复
        ((TextInputItem) game.assets.get(1)).setText("沙发");
        GameDriver.press(-6);
        GameDriver.frames(10);
        GameDriver.press(-4); // the next floor: the reply
        final Vector floor = items(game); // the floor: poster, time, text
        GameDriver.waitFor("the reply's floor", new GameDriver.Condition() {
            public boolean holds() {
                return floor.size() > 2 && "沙发".equals(floor.elementAt(2));
            }
        });
        assertEquals("poster", floor.elementAt(0));
    }

    private static void awaitList(final GameCanvas game, final String first) {
        GameDriver.waitFor("the list showing " + first, new GameDriver.Condition() {
            public boolean holds() {
                return game.stateCode == 9 && game.assets.size() > 2 && first.equals(game.assets.get(2).text);
            }
        });
    }

    /** The rows the page shows: the list's or the floor's fields. */
    private static Vector items(GameCanvas game) throws Exception {
        Field items = ForumPostPage.class.getDeclaredField("items");
        items.setAccessible(true);
        return (Vector) items.get(game.forumScreen);
    }
}
