/*
 * Starts a duel by having a second player attack the hero and then flee, and counts the hero's
 * win. The test then leaves the result screen, opens the achievement overview from the main menu
 * and paints it into an off-screen image whose drawString only records text. Only the drawn lines
 * before "通过" are compared, which covers the total points and the achieved and title counts.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** 成就: a duel won (the attacker fled) counts; the overview shows it with its points. */
public class AchievementTest {
    @Test
    public void overviewCountsADuelWon() throws Exception {
        final GameCanvas game = SocialDriver.enterCity("achva", "victor");
        SocialDriver.Peer rival = BoardPkDriver.peerBeside(game, "achvb", "rival");
        rival.send(182, game.mainScreen.player.playerTag); // 偷袭 on the hero
        rival.await(182);
        rival.send(187, ""); // 逃
        rival.send(191, "");
        // The victory is recognised by state 80 once the hero asset has loaded.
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
        final AchievementScreen screen = game.achievementScreen;
        GameDriver.waitFor("the overview", new GameDriver.Condition() {
            public boolean holds() {
                // Waits until the screen's summary holds "1" at index 1, so painting afterwards
                // uses the loaded figures rather than an empty screen.
                return game.stateCode == 137 && screen != null && "1".equals(screen.summary[1]);
            }
        });
        final StringBuffer drawn = new StringBuffer(); // the overview's lines, as the screen draws them
        org.microemu.device.j2se.J2SEMutableImage image = new org.microemu.device.j2se.J2SEMutableImage(240, 320);
        // The image only provides a Graphics2D for the constructor; the overridden drawString
        // appends each text with a newline instead of drawing it.
        screen.paintContent(new org.microemu.device.j2se.J2SEDisplayGraphics(
            (java.awt.Graphics2D) image.getImage().getGraphics(), image) {
            public void drawString(String text, int x, int y, int anchor) {
                drawn.append(text).append('\n');
            }
        });
        // If "通过" is never drawn, indexOf gives -1 and substring throws, so the test fails there
        // rather than on the comparison.
        assertEquals("成就总积分：20\n达成成就数：1/6\n获得称号数：1/6\n", drawn.substring(0, drawn.indexOf("通过")));
    }
}
