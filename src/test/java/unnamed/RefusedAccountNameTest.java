package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Issue 10: an account typed with a character other than letters and digits is refused before connecting. */
public class RefusedAccountNameTest {
    @Test
    public void accountWithSymbolGetsInputError() throws Exception {
        GameCanvas game = LoginDriver.loginForm();
        LoginDriver.login("ab-c", "pw");
        assertEquals(ResourceLoader.getInstance().readLines("/dom/error.txt")[2], LoginDriver.message());
        assertNull(game.connection);
    }
}
