package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** 升级背包: the GM's role (level 20, gold enough) pays 20, 50 and 200 gold at the bank NPC for a bag of 30 slots. */
public class BagExpansionTest {
    @Test
    public void bagGrowsToThirtySlots() throws Exception {
        SocialDriver.enterCity("gm", "gmbag");
        PlayerData player = CityDriver.player();
        int gold = player.goldCoins;
        CityDriver.openNpc("钱庄掌柜");
        for (int size = 20; size <= 30; size += 5) {
            CityDriver.choose("升级背包");
            CityDriver.awaitPopup("升级背包容量到" + size + "格");
            GameDriver.press(-5);
            CityDriver.awaitPopup("背包容量已经扩展到" + size + "格");
            GameDriver.press(-5);
        }
        assertEquals(30, player.bagSize);
        assertEquals(gold - 270, player.goldCoins);
        CityDriver.choose("升级背包");
        CityDriver.awaitPopup("背包已经是最大强化");
    }
}
