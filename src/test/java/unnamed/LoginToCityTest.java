package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** Issue 9: log in, create a role on the role list and enter the city with it. */
public class LoginToCityTest {
    @Test
    public void createsRoleAndEntersCity() throws Exception {
        final GameCanvas game = LoginDriver.loginForm();
        LoginDriver.register("hero9", "pw9");
        LoginDriver.shown(6);
        GameDriver.press(-7); // back to the login form, which drops the connection
        LoginDriver.shown(4);
        LoginDriver.loginToRoleList("hero9", "pw9");
        LoginDriver.createRole("关羽", 1);
        GameDriver.waitFor("the city room", new GameDriver.Condition() {
            public boolean holds() {
                return game.stateCode == 100 && game.cityScene != null
                        && game.cityScene.cityMap.background != null;
            }
        });
        assertSame(game.cityScene, game.currentScreen);
        assertEquals("关羽", game.mainScreen.player.name);
        assertEquals(1, game.mainScreen.player.variant); // 靓女
        assertNotNull(game.cityScene.cityMap.areaName);
    }
}
