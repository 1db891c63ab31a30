package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Issue 11: an NPC shop refuses an item that costs more copper than the player holds; no 51 goes out. */
public class CityShopRefusedTest {
    @Test
    public void tooLittleCopperRefusesThePurchase() throws Exception {
        GameCanvas game = SocialDriver.enterCity("poorer", "poorer");
        java.io.ByteArrayOutputStream received = BattleDriver.serverLog();
        CityDriver.openNpc("铁匠");
        CityDriver.choose("购  买");
        CityDriver.awaitState(102);
        for (int i = 0; i < 6 && !game.assets.get(0).text.equals("霸王枪"); i++) {
            GameDriver.press(-2);
        }
        assertEquals("霸王枪", game.assets.get(0).text); // 5000 copper; a new role holds 1000
        GameDriver.press(-5);
        CityDriver.choose("购买商品");
        GameDriver.press(-5); // one of them, from the quantity picker
        CityDriver.awaitPopup("共需要花费5000铜币,目前铜币不足");
        GameDriver.press(-5);
        GameDriver.frames(10);
        assertTrue(received.toString("UTF-8").contains("<- 31 ")); // the shop's list was asked for
        assertFalse(received.toString("UTF-8").contains("<- 51 ")); // and no purchase
    }
}
