package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Issue 14, mail: a mail with copper from another role arrives (the new-mail notice, the inbox),
 * and taking it moves its copper to the reader; sending 100 back costs that and the postage.
 * With 9 mails the copper one is the 8th of the first page (paged by 8), reached by Down; 否 on
 * deleting a mail leaves the list as it was, 是 deletes it and 8 mails make one page (issue 18).
 * A short mail opened after a long one scrolled down shows from its top.
 */
public class MailCopperTest {
    @Test
    public void mailWithCopperArrivesAndItsCopperMoves() throws Exception {
        final GameCanvas game = SocialDriver.enterCity("alice", "alice");
        SocialDriver.Peer bob = new SocialDriver.Peer("bob", "bob", true);
        int copper = game.mainScreen.player.energy;
        for (int i = 1; i <= 9; i++) { // newest first: the 2nd sent is the 8th row
            String text = i == 9 ? "mail 9 " + String.join("", java.util.Collections.nCopies(180, "W")) : "mail " + i; // the newest is long
            bob.send(377, "0|alice_|" + text + "|" + (i == 2 ? 100 : 0) + "|0|0|0"); // no item, no COD fee
            assertEquals("SYSTEM1", bob.await(377));
        }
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
        GameDriver.press(-5); // the action menu
        GameDriver.press(-2);
        GameDriver.press(-5); // 删除信件
        CityDriver.awaitPopup("是否要删除此信件?");
        GameDriver.press(-7); // 否
        assertEquals(2, game.assets.selectedIndex); // the list again, the action menu closed
        assertFalse(game.assets.get(1).enabled);
        GameDriver.press(-5);
        ItemsDriver.choose(1, "查看信件"); // the long mail, scrolled down
        LoginDriver.shown(114);
        GameDriver.press(-2);
        GameDriver.press(-2);
        assertTrue(((int[]) SocialDriver.field(game.mailScreen, "scroll"))[0] < 0);
        GameDriver.press(-7);
        GameDriver.waitFor("the list", new GameDriver.Condition() {
            public boolean holds() {
                return game.stateCode == 112 && !game.assets.hasHero && game.assets.get(2).text.equals("bob");
            }
        });
        for (int i = 0; i < 7; i++) {
            GameDriver.press(-2);
        }
        assertEquals(7, game.assets.get(2).selected); // the 8th mail, on the first page
        GameDriver.press(-5);
        ItemsDriver.choose(1, "查看信件");
        GameDriver.waitFor("the mail", new GameDriver.Condition() {
            public boolean holds() {
                return game.stateCode == 114 && game.stateChanged;
            }
        });
        assertEquals(0, ((int[]) SocialDriver.field(game.mailScreen, "scroll"))[0]); // from its first line
        GameDriver.press(-5);
        assertEquals("拿取钱物", game.assets.current().text);
        GameDriver.press(-5);
        GameDriver.waitFor("the inbox again", new GameDriver.Condition() {
            public boolean holds() {
                return game.stateCode == 112;
            }
        });
        assertEquals(copper + 100, game.mainScreen.player.energy);
        GameDriver.waitFor("the list", new GameDriver.Condition() {
            public boolean holds() {
                return !game.assets.hasHero && game.assets.get(2).text.equals("bob");
            }
        });
        GameDriver.press(-5);
        GameDriver.press(-2);
        GameDriver.press(-5); // 删除信件
        CityDriver.awaitPopup("是否要删除此信件?");
        GameDriver.press(-5); // 是: 8 mails left
        GameDriver.waitFor("the list again", new GameDriver.Condition() {
            public boolean holds() {
                return !game.assets.hasHero && ((ScrollMenu) game.assets.get(2)).getCount() == 8;
            }
        });
        assertEquals(Integer.valueOf(1), SocialDriver.field(game.mailScreen, "pageCount")); // 第 1/1 页, no empty page
        GameDriver.press(-4); // the compose form: 100 copper back to bob
        LoginDriver.shown(113);
        ((TextInputField) game.assets.get(1)).setText("bob");
        ((TextInputField) game.assets.get(3)).setText("100");
        LoginDriver.select(11); // 发送
        CityDriver.awaitPopup("发送成功");
        assertEquals(copper - 10, game.mainScreen.player.energy); // the 100 sent and the postage
    }
}
