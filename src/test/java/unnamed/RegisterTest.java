package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Issue 10: register an account from the login form, log in with it; a taken name is refused. */
public class RegisterTest {
    @Test
    public void registerThenLogIn() throws Exception {
        GameCanvas game = LoginDriver.loginForm();
        LoginDriver.register("reg10", "pw10");
        LoginDriver.shown(6);
        assertFalse(game.assets.get(2).enabled); // no role yet: 进入游戏 is off
        GameDriver.press(-7);
        LoginDriver.shown(4);
        LoginDriver.register("reg10", "other");
        assertEquals(ResourceLoader.getInstance().readLines("/dom/error.txt")[6], LoginDriver.message());
        GameDriver.press(-5);
        GameDriver.press(-7); // the register form goes back to the server groups
        LoginDriver.shown(140);
        GameDriver.press(-5);
        LoginDriver.shown(4);
        LoginDriver.loginToRoleList("reg10", "pw10");
        assertEquals("reg10", game.mainScreen.accountName);
    }
}
