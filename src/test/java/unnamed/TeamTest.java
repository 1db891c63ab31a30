package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Issue 14, team: a second role's invite prompts the player; yes forms the team both sides list; leaving ends it. */
public class TeamTest {
    @Test
    public void teamFormedByInviteAndAccept() throws Exception {
        GameDriver.start();
        SocialDriver.Peer bob = new SocialDriver.Peer("bob", "bob", true);
        final GameCanvas game = SocialDriver.enterCity("alice", "alice");

        assertEquals("SYSTEM1alice_", SocialDriver.invite(bob, "alice_"));
        SocialDriver.press(-5); // 是
        String team = bob.await(218); // the inviter's team list gains the player
        assertTrue(team, team.indexOf("|bob___|") > 0 && team.indexOf("|alice_|") > 0);

        SocialDriver.menu(2, 1); // 社交 > 队伍
        GameDriver.waitFor("the team list", new GameDriver.Condition() {
            public boolean holds() {
                return game.stateCode == 106 && game.stateChanged && ((ScrollMenu) game.assets.get(0)).getCount() == 2;
            }
        });
        ScrollMenu list = (ScrollMenu) game.assets.get(0);
        assertEquals("alice", list.getCell(0, 0));
        assertEquals("bob", list.getCell(1, 0));
        assertEquals("队长", list.getCell(1, 1));

        SocialDriver.press(-5); // the player's own row: 组队聊天, 退出队伍
        SocialDriver.press(-2);
        assertEquals("退出队伍", game.assets.current().text);
        SocialDriver.press(-5);
        assertEquals("SYSTEMalice_", bob.await(215));
        assertEquals("SYSTEM", bob.await(217)); // a team of one is no team
        GameDriver.waitFor("the player's team reset", new GameDriver.Condition() {
            public boolean holds() {
                return game.mainScreen.player.rankIndex == 0 && game.mainScreen.player.teamMembers.size() == 0;
            }
        });
    }
}
