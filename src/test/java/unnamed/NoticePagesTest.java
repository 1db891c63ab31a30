/*
 * Logs a fresh account in and follows it from the notice pages (state 136), read through the
 * private bookPages field, into the world, where the chat history must gain the newest notice's
 * system line.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** 公告: after login the official notices show a page each (state code 136); entering the world puts the newest on the system line. */
public class NoticePagesTest {
    @Test
    public void loginShowsTheNoticesAndTheWorldTheNewest() throws Exception {
        final GameCanvas game = LoginDriver.loginForm();
        new SocialDriver.Peer("newsa", "reader", false).close();
        LoginDriver.login("newsa", "newsa");
        LoginDriver.shown(136);
        // There are ten pages, one notice each; pressing -4 only moves the selection to index 1
        // and leaves this array as it is.
        String[][] pages = (String[][]) SocialDriver.field(game.mainScreen, "bookPages");
        assertEquals(10, pages.length);
        assertTrue(pages[0][0].startsWith("开服公告: 欢迎"));
        GameDriver.press(-4); // the next page
        assertEquals(1, game.assets.get(1).selected);
        assertTrue(pages[1][0].startsWith("新手指南: "));
        GameDriver.press(-5);
        LoginDriver.shown(6);
        GameDriver.press(-5); // 进入游戏
        GameDriver.waitFor("the newest notice on the system line", new GameDriver.Condition() {
            public boolean holds() {
                // holds cannot throw checked exceptions, so a reflection failure is rethrown
                // unchecked.
                try {
                    return game.chatScreen != null
                        && ((java.util.Vector) SocialDriver.field(game.chatScreen, "messages")).contains("5[系统]防骗提示");
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }
}
