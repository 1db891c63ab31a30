package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Issue 13: what another role puts up at the auction house shows in its category; buying it moves item and price; putting one up takes the fee of the days chosen. */
public class AuctionBuyTest {
    @Test
    public void anAuctionPutUpByAnotherRoleIsBought() throws Exception {
        GameCanvas game = ItemsDriver.enterCity("buyer", "buyer");
        SocialDriver.Peer seller = new SocialDriver.Peer("seller", "seller", true);
        seller.send(233, "2|0|2|300|2"); // 2 肉包 from bag position 0 for 300 copper, 2 days
        assertEquals("SYSTEM1", seller.await(233));
        int sellerCopper = ((Integer) ItemsDriver.field(ItemsDriver.role("seller"), "copper")).intValue();
        int copper = game.mainScreen.player.energy;
        GameDriver.press(-7); // the main menu
        ItemsDriver.choose(0, "拍卖行");
        ItemsDriver.choose(1, "道具");
        ItemsDriver.settle();
        assertEquals("肉包", game.assets.get(1).text);
        GameDriver.press(-5);
        ItemsDriver.choose(2, "购买此物");
        CityDriver.awaitPopup("是否购买肉包?");
        GameDriver.press(-5);
        CityDriver.awaitPopup("购买成功,剩余铜币:" + (copper - 300));
        GameDriver.press(-5);
        ItemsDriver.settle();
        assertEquals(7, EnhanceScreen.countItems(game.mainScreen.player, 34));
        assertEquals(7, ItemsDriver.count(ItemsDriver.bag("buyer"), 34));
        assertEquals(copper - 300, ((Integer) ItemsDriver.field(ItemsDriver.role("buyer"), "copper")).intValue());
        assertEquals(sellerCopper + 300, ((Integer) ItemsDriver.field(ItemsDriver.role("seller"), "copper")).intValue());
        assertTrue(((ScrollMenu) game.assets.get(1)).getCount() == 0); // the listing is gone
        GameDriver.press(-7);
        GameDriver.press(-7); // back in the city, the buyer puts its 肉包 up for 1000 copper, 3 days
        GameDriver.press(49);
        ItemsDriver.settle();
        ItemsDriver.choose(1, "肉包");
        ItemsDriver.choose(3, "拍卖物品");
        CityDriver.awaitState(24);
        LoginDriver.select(5);
        GameDriver.press(-5); // the 肉包 chosen again in the item box: its stack is the quantity, the price stays
        assertEquals("7", game.assets.get(6).text);
        assertEquals("1", game.assets.get(7).text);
        LoginDriver.type(7, "1000");
        LoginDriver.select(8);
        GameDriver.press(-2);
        GameDriver.press(-2);
        GameDriver.press(-5);
        LoginDriver.select(9);
        CityDriver.awaitPopup("拍卖成功,花去15铜币手续费");
        assertEquals(copper - 300 - 15, game.mainScreen.player.energy);
        assertEquals(copper - 300 - 15, ((Integer) ItemsDriver.field(ItemsDriver.role("buyer"), "copper")).intValue());
        seller.close();
    }
}
