package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Issue 11: an NPC shop in the city sells an item, also after a look at its sell list: the copper falls by its price and the bag holds it. */
public class CityShopBuyTest {
    @Test
    public void buyingTakesThePriceAndPutsTheItemInTheBag() throws Exception {
        GameCanvas game = SocialDriver.enterCity("buyer", "buyer");
        PlayerData player = CityDriver.player();
        int copper = player.energy;
        CityDriver.openNpc("杂货商");
        CityDriver.choose("卖  出"); // the sell list first, from the bag as it is
        CityDriver.awaitState(102);
        GameDriver.press(-7);
        CityDriver.openNpc("杂货商");
        CityDriver.choose("购  买");
        CityDriver.awaitState(102);
        GameDriver.press(-2); // the second row: 血瓶, 50 copper
        GameDriver.press(-5);
        CityDriver.choose("购买商品");
        CityDriver.awaitPopup("是否要花费50铜币购买1个血瓶?");
        GameDriver.press(-5);
        CityDriver.awaitPopup("购买成功");
        assertEquals("买价", ((ScrollMenu) game.assets.get(0)).title[1]); // still the buy list
        assertEquals(copper - 50, player.energy);
        assertEquals(1, EnhanceScreen.countItems(player, 36));
    }
}
