package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Issue 13: the gold shop (-6) refuses a purchase that costs more gold than the player holds; no 51 goes out. */
public class GoldShopRefusedTest {
    @Test
    public void tooLittleGoldRefusesThePurchase() throws Exception {
        GameCanvas game = ItemsDriver.enterCity("goldpr", "goldpr");
        PlayerData player = game.mainScreen.player;
        assertEquals(10, player.goldCoins);
        java.io.ByteArrayOutputStream received = BattleDriver.serverLog();
        GameDriver.press(-6); // the gold shop, 药水 tab
        ItemsDriver.choose(1, "力量药"); // 3 gold each
        ItemsDriver.choose(3, "购买商品");
        while (game.assets.get(4).selected < 4) {
            GameDriver.press(-4);
        }
        GameDriver.press(-5);
        CityDriver.awaitPopup("共需要花费12金币,目前金币不足");
        GameDriver.press(-5);
        GameDriver.frames(10);
        assertTrue(received.toString("UTF-8").contains("<- 73 ")); // the shop's list was asked for
        assertFalse(received.toString("UTF-8").contains("<- 51 ")); // and no purchase
    }
}
