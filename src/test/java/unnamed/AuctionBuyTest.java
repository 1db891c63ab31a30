package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Issue 13: what another role puts up at the auction house shows in its category; buying it moves item and price. */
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
        seller.close();
    }
}
