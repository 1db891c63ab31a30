/*
 * Exchanges gold for copper at the bank NPC. The test raises the amount picker with two presses
 * and reads the chosen n back from the widget. It then checks the confirm text, the copper kept in
 * the energy field (up n×100) and the gold (down n).
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Issue 11: the money changer (兑换铜币) turns N gold into N x 100 copper. */
public class CityGoldExchangeTest {
    @Test
    public void goldBecomesAHundredCopperEach() throws Exception {
        GameCanvas game = SocialDriver.enterCity("banker", "banker");
        PlayerData player = CityDriver.player();
        int copper = player.energy;
        int gold = player.goldCoins;
        CityDriver.openNpc("钱庄掌柜");
        CityDriver.choose("兑换铜币");
        CityDriver.awaitState(139);
        GameDriver.press(-4);
        GameDriver.press(-4);
        // Reading n from the picker keeps the expected amounts right whatever step each press
        // makes.
        int n = game.assets.get(0).selected;
        GameDriver.press(-5);
        CityDriver.awaitPopup("是否用" + n + "金币兑换" + n * 100 + "铜币?");
        GameDriver.press(-5);
        CityDriver.awaitPopup("成功兑换");
        assertEquals(copper + n * 100, player.energy);
        assertEquals(gold - n, player.goldCoins);
    }
}
