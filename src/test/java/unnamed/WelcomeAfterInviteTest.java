package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Issue 23: a new role's welcome popup, closed after a team invite was answered, leaves the city taking keys. */
public class WelcomeAfterInviteTest {
    @Test
    public void cityTakesKeysAfterTheWelcome() throws Exception {
        GameDriver.start();
        SocialDriver.Peer bob = new SocialDriver.Peer("bob", "bob", true);
        final GameCanvas game = SocialDriver.enterCity("ann", "ann");
        SocialDriver.invite(bob, "ann___");
        SocialDriver.press(-4);
        SocialDriver.press(-5); // 否
        CityDriver.logOut();
        LoginDriver.shown(4);
        LoginDriver.message(); // the time online
        GameDriver.press(-5);
        LoginDriver.loginToRoleList("ann", "ann");
        LoginDriver.createRole("ann2", 0);
        GameDriver.waitFor("the welcome popup", new GameDriver.Condition() {
            public boolean holds() {
                return game.stateCode == 100 && game.keyHandler.waitingReply;
            }
        });
        SocialDriver.press(-5); // closes the welcome
        GameDriver.press(-7);
        GameDriver.frames(5);
        assertTrue("the 人物菜单 opens", game.assets.get(0).enabled);
    }
}
