package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** Issue 14, chat: a private message typed in the chat's 私聊 form reaches the other role, and its answer shows. */
public class PrivateChatTest {
    @Test
    public void privateMessageReachesTheOtherRole() throws Exception {
        GameCanvas game = SocialDriver.enterCity("alice", "alice");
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
    }
}
