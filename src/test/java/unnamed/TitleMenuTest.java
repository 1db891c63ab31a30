package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Issue 7: started, the game reaches its title menu, and a down key moves the selection. */
public class TitleMenuTest {
    @Test
    public void startsToTitleMenuAndDownMovesSelection() throws Exception {
        GameCanvas game = GameDriver.title();
        assertEquals("登录", game.assets.current().text);
        GameDriver.press(-2);
        assertEquals("帮助", game.assets.current().text);
    }
}
