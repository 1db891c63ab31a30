package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Issue 13: the gold shop (-6) refuses a purchase that costs more gold than the player holds. */
public class GoldShopRefusedTest {
    @Test
    public void tooLittleGoldRefusesThePurchase() throws Exception {
        GameCanvas game = ItemsDriver.enterCity("goldpr", "goldpr");
        PlayerData player = game.mainScreen.player;
        assertEquals(10, player.honor);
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
        assertEquals(10, player.honor);
        assertEquals(10, ((Integer) ItemsDriver.field(ItemsDriver.role("goldpr"), "gold")).intValue());
        assertEquals(0, ItemsDriver.count(ItemsDriver.bag("goldpr"), 60));
    }
}
