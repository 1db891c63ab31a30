package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Issue 13: at the bank NPC, items go from the bag into the bank and back, and both lists show it. */
public class BankMoveTest {
    @Test
    public void potionsGoIntoTheBankAndBack() throws Exception {
        GameCanvas game = ItemsDriver.enterCity("banker", "banker");
        PlayerData player = game.mainScreen.player;
        CityDriver.openNpc("钱庄掌柜");
        CityDriver.choose("银  行");
        ItemsDriver.settle();
        assertEquals(0, player.storageItems.length);
        GameDriver.press(-3); // the bag tab
        ItemsDriver.settle();
        ItemsDriver.choose(1, "肉包");
        ItemsDriver.choose(3, "放入银行");
        while (game.assets.get(4).selected < 3) { // 3 of the 5, from the quantity picker
            GameDriver.press(-4);
        }
        GameDriver.press(-5);
        ItemsDriver.settle();
        assertEquals(2, count(player.bagItems));
        assertEquals(3, ItemsDriver.count((java.util.List) ItemsDriver.field(ItemsDriver.role("banker"), "bank"), 34));
        GameDriver.press(-4); // the bank tab shows them
        ItemsDriver.settle();
        assertEquals(3, count(player.storageItems));
        ItemsDriver.choose(1, "肉包");
        ItemsDriver.choose(3, "放入背包");
        while (game.assets.get(4).selected < 3) {
            GameDriver.press(-4);
        }
        GameDriver.press(-5);
        ItemsDriver.settle();
        assertEquals(0, player.storageItems.length);
        assertEquals(5, count(player.bagItems));
        assertEquals(5, ItemsDriver.count(ItemsDriver.bag("banker"), 34));
    }

    /** The potions (肉包) in a list as the client holds it. */
    private static int count(ItemTemplate[] items) {
        int n = 0;
        for (int i = 0; i < items.length; i++) {
            n += items[i].type == 34 ? items[i].stackSize : 0;
        }
        return n;
    }
}
