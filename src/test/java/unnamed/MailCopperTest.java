package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Issue 14, mail: a mail with copper from another role arrives (the new-mail notice, the inbox),
 * and taking it moves its copper: the reader gains it, the sender has paid it with the postage.
 */
public class MailCopperTest {
    @Test
    public void mailWithCopperArrivesAndItsCopperMoves() throws Exception {
        final GameCanvas game = SocialDriver.enterCity("alice", "alice");
        SocialDriver.Peer bob = new SocialDriver.Peer("bob", "bob", true);
        int copper = game.mainScreen.player.energy;
        bob.send(377, "0|alice_|for you|100|0|0|0"); // no item, 100 copper, no COD fee
        assertEquals("SYSTEM1", bob.await(377));
        GameDriver.waitFor("the new-mail notice", new GameDriver.Condition() {
            public boolean holds() {
                return game.mainScreen.hasMail;
            }
        });
        SocialDriver.menu(0, 2); // 人物 → 信箱
        GameDriver.waitFor("the inbox", new GameDriver.Condition() {
            public boolean holds() {
                return game.stateCode == 112 && !game.assets.hasHero && game.assets.get(2).text.equals("bob");
            }
        });
        GameDriver.press(-5);
        GameDriver.press(-5); // 查看信件
        GameDriver.waitFor("the mail", new GameDriver.Condition() {
            public boolean holds() {
                return game.stateCode == 114 && game.stateChanged;
            }
        });
        GameDriver.press(-5);
        assertEquals("拿取钱物", game.assets.current().text);
        GameDriver.press(-5);
        GameDriver.waitFor("the inbox again", new GameDriver.Condition() {
            public boolean holds() {
                return game.stateCode == 112;
            }
        });
        assertEquals(copper + 100, game.mainScreen.player.energy);
        bob.send(11, "");
        assertEquals(String.valueOf(1000 - 100 - 10), bob.await(11).substring(6).split("\\|")[18]);
    }
}
