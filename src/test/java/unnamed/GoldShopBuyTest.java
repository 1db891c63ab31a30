package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Issues 13, 18: a gold shop (-6) purchase takes its gold, and 拥有 and 背包大小 follow the bag. */
public class GoldShopBuyTest {
    @Test
    public void buyingTwoPotionsShowsThemOwnedAndInTheBag() throws Exception {
        GameCanvas game = ItemsDriver.enterCity("goldby", "goldby");
        PlayerData player = game.mainScreen.player;
        GameDriver.press(-6); // the gold shop, 药水 tab
        ItemsDriver.choose(1, "力量药"); // 3 gold each, none owned
        int row = game.assets.get(1).selected;
        int stacks = player.bagItems.length;
        assertEquals("背包大小 " + stacks + " / " + player.bagSize, game.assets.get(5).text);
        ItemsDriver.choose(3, "购买商品");
        GameDriver.press(-4); // 2
        GameDriver.press(-5);
        CityDriver.awaitPopup("是否要花费6金币购买2个力量药?");
        GameDriver.press(-5);
        CityDriver.awaitPopup("购买成功");
        assertEquals(4, player.goldCoins);
        assertEquals(2, ((int[]) SocialDriver.field(game.shopScreen, "currentCount"))[row]); // 拥有:2
        assertEquals("背包大小 " + (stacks + 1) + " / " + player.bagSize, game.assets.get(5).text);
    }
}
