package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** 领取奖品: the 新手礼包 a new role carries is opened from the bag; the client shows what it held and the bag holds it. */
public class PrizeClaimTest {
    @Test
    public void starterGiftHandsOutItsContents() throws Exception {
        final GameCanvas game = SocialDriver.enterCity("gifta", "gifta");
        GameDriver.press(49); // '1': the bag
        ItemsDriver.settle();
        ItemsDriver.choose(1, "新手礼包");
        ItemsDriver.choose(3, "领取奖品");
        GameDriver.waitFor("the prize popup", new GameDriver.Condition() {
            public boolean holds() {
                return game.assets.current() instanceof OptionPopup && ((OptionPopup) game.assets.current()).confirmIcon != null;
            }
        });
        String[] lines = (String[]) SocialDriver.field(game.assets.current(), "lines");
        assertEquals("[恭喜您获取奖励物品, 肉包 X 5, 强化石 X 3]", Arrays.toString(lines));
        GameDriver.press(-5); // the bag reloads: the gift is gone, what it held is there
        final PlayerData player = game.mainScreen.player;
        GameDriver.waitFor("the bag with the prize", new GameDriver.Condition() {
            public boolean holds() {
                return EnhanceScreen.countItems(player, 2001) == 3;
            }
        });
        assertEquals(10, EnhanceScreen.countItems(player, 34));
        assertEquals(0, EnhanceScreen.countItems(player, 5004));
    }
}
