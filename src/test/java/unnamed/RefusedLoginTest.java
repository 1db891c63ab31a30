package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Issue 9: a login with an account the server does not know is refused with its message. */
public class RefusedLoginTest {
    @Test
    public void unknownAccountIsRefused() throws Exception {
        GameCanvas game = LoginDriver.loginForm();
        LoginDriver.login("nobody", "pw");
        assertEquals("账号不存在", LoginDriver.message());
        assertEquals(4, game.stateCode);
    }
}
