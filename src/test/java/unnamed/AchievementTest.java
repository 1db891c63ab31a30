package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** 成就: a duel won (the challenger fled) counts; the overview shows it with its points. */
public class AchievementTest {
    @Test
    public void overviewCountsADuelWon() throws Exception {
        final GameCanvas game = SocialDriver.enterCity("achva", "victor");
        SocialDriver.Peer rival = BoardPkDriver.peerBeside(game, "achvb", "rival");
        rival.send(181, game.mainScreen.player.playerTag); // a challenge
        assertEquals("SYSTEM1", rival.await(181));
        GameDriver.waitFor("the challenge dialog", new GameDriver.Condition() {
            public boolean holds() {
                return game.keyHandler.waitingReply;
            }
        });
        GameDriver.press(-5); // yes: 183
        rival.await(182);
        rival.send(187, ""); // 逃
        rival.send(191, "");
        GameDriver.waitFor("the victory", new GameDriver.Condition() {
            public boolean holds() {
                return game.stateCode == 80 && game.assets.hasHero;
            }
        });
        GameDriver.press(-5);
        GameDriver.waitFor("the city", new GameDriver.Condition() {
            public boolean holds() {
                return game.stateCode == 100 && game.stateChanged;
            }
        });
        GameDriver.press(-7); // the main menu on 人物
        GameDriver.press(-5);
        GameDriver.press(-2);
        GameDriver.press(-5); // 成就: 总览
        final AchievementScreen screen = game.helpScreen;
        GameDriver.waitFor("the overview", new GameDriver.Condition() {
            public boolean holds() {
                return game.stateCode == 137 && screen != null && "1".equals(screen.summary[1]);
            }
        });
        assertEquals("6|1|20|6|1", screen.summary[0] + "|" + screen.summary[1] + "|" + screen.summary[2] + "|"
            + screen.summary[3] + "|" + screen.summary[4]);
    }
}
