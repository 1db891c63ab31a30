package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * Issue 14, chat: a private message typed in the chat's 私聊 form reaches the other role, and its answer shows;
 * a world message takes a 号角, and a second one within 15 s is refused and keeps the 号角.
 */
public class PrivateChatTest {
    @Test
    public void privateMessageReachesTheOtherRole() throws Exception {
        GameCanvas game = ItemsDriver.enterCity("alice", "alice", 29, 3); // 3 号角
        SocialDriver.Peer bob = new SocialDriver.Peer("bob", "bob", true);
        GameDriver.press(51); // '3': the chat history
        GameDriver.press(-6); // the channel menu: 本地聊天, 世界聊天, 私聊
        GameDriver.press(-2);
        GameDriver.press(-2);
        GameDriver.press(-5);
        GameDriver.press(-5); // the name field
        SocialDriver.type("bob");
        GameDriver.press(-2);
        GameDriver.press(-5); // the text field
        SocialDriver.type("hello bob");
        GameDriver.press(-6); // send
        assertEquals("alice_2hello bob", bob.await(305));
        bob.send(305, "alice_hi alice");
        GameDriver.waitFor("bob's answer in the history", new GameDriver.Condition() {
            public boolean holds() {
                try {
                    return ((Vector) SocialDriver.field(game.chatScreen, "messages")).contains("3[私聊]bob:hi alice");
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        assertTrue(((Vector) SocialDriver.field(game.chatScreen, "messages")).contains("3[私聊]alice:hello bob"));

        GameDriver.press(-6);
        ItemsDriver.choose(0, "世界聊天");
        SocialDriver.type("hello all");
        assertEquals("alice_hello all", bob.await(301));
        GameDriver.press(-6);
        ItemsDriver.choose(0, "世界聊天");
        CityDriver.awaitPopup("发言间隔15秒");
        assertEquals(2, EnhanceScreen.countItems(CityDriver.player(), 29));
    }
}
