package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Issue 11: an NPC shop in the city sells an item: the copper falls by its price and the bag holds it. */
public class CityShopBuyTest {
    @Test
    public void buyingTakesThePriceAndPutsTheItemInTheBag() throws Exception {
        SocialDriver.enterCity("buyer", "buyer");
        PlayerData player = CityDriver.player();
        int copper = player.energy;
        CityDriver.openNpc("杂货商");
        CityDriver.choose("购  买");
        CityDriver.awaitState(102);
        GameDriver.press(-2); // the second row: 血瓶, 50 copper
        GameDriver.press(-5);
        CityDriver.choose("购买商品");
        CityDriver.awaitPopup("是否要花费50铜币购买1个血瓶?");
        GameDriver.press(-5);
        CityDriver.awaitPopup("购买成功");
        assertEquals(copper - 50, player.energy);
        assertEquals(1, EnhanceScreen.countItems(player, 36));
    }
}
