package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Issue 20: 分解装备 in the bag turns the 铜盔 into a 强化石; the bag shows the stone, not the helmet. */
public class DismantleTest {
    @Test
    public void dismantlingAHelmetGivesAStone() throws Exception {
        GameCanvas game = ItemsDriver.enterCity("breakr", "breakr", 1201, 1); // 铜盔, look 2
        PlayerData player = game.mainScreen.player;
        GameDriver.press(49); // '1': the bag
        ItemsDriver.settle();
        ItemsDriver.choose(1, "铜盔");
        ItemsDriver.choose(3, "分解装备");
        CityDriver.awaitPopup("是否要分解铜盔?");
        GameDriver.press(-5);
        CityDriver.awaitPopup("成功分解出 1个强化石");
        assertEquals(0, EnhanceScreen.countItems(player, 1201));
        assertEquals(1, EnhanceScreen.countItems(player, 2001));
    }
}
