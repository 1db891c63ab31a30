/*
 * Runs the city NPC services on one logged-in role, shared across tests through the static game.
 * Name-ascending order runs daily prize, healing and talk before travel, the only test that moves
 * the role to another city. Each test starts from the city walk and returns to it through leave,
 * so the next test can open an NPC at once.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 20: the city NPCs' services, one role in 洛阳 (travel runs last, as it leaves the city):
 * 对话, 医疗, 每日奖品 and 传送 by the world map.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CityNpcServicesTest {
    /** The role in the city; the first test logs it in. */
    private static GameCanvas city() throws Exception {
        // Only the first test to run logs in; the others reuse the same session.
        if (GameDriver.game == null) {
            SocialDriver.enterCity("npcjob", "npcjob");
        }
        return GameDriver.game;
    }

    /** OK on the popup, then back (-7) until the city walk shows. */
    private static void leave() {
        GameDriver.press(-5);
        // At most five back presses, then state 100 is asserted, so a screen that does not close
        // fails here rather than in the next test.
        for (int i = 0; i < 5 && GameDriver.game.stateCode != 100; i++) {
            GameDriver.press(-7);
        }
        assertEquals(100, GameDriver.game.stateCode);
    }

    @Test
    public void dailyPrizeGoesIntoTheBagOnceADay() throws Exception {
        PlayerData player = city().mainScreen.player;
        int buns = EnhanceScreen.countItems(player, 34);
        CityDriver.openNpc("礼官");
        CityDriver.choose("每日奖品");
        GameDriver.waitFor("the prize in the bag", new GameDriver.Condition() {
            public boolean holds() {
                // The wait relies on the bag holding no horn before the prize arrives.
                return EnhanceScreen.countItems(CityDriver.player(), 29) == 1; // the 号角
            }
        });
        assertEquals("恭喜您获取奖励物品|肉包 X 2|号角 X 1", String.join("|", (String[]) SocialDriver.field(
            GameDriver.game.assets.get(GameDriver.game.assets.size() - 1), "lines")));
        assertEquals(buns + 2, EnhanceScreen.countItems(player, 34)); // the 肉包
        GameDriver.press(-5);
        CityDriver.choose("每日奖品");
        // A second claim on the same day is refused with this popup.
        CityDriver.awaitPopup("今日已经拿取奖品");
        leave();
    }

    @Test
    public void healingRestoresTheHp() throws Exception {
        PlayerData player = city().mainScreen.player;
        // At 1 HP the heal visibly changes the value.
        player.currentHp = 1; // hurt, as after a fight
        CityDriver.openNpc("大夫");
        CityDriver.choose("医  疗");
        // awaitPopup keeps rebuilding this text while it polls, so the energy it includes is the
        // copper left after the healer's fee.
        CityDriver.awaitPopup("恢复生命到" + player.getMaxHp() + ",剩余" + player.energy + "铜币");
        assertEquals(player.getMaxHp(), player.currentHp);
        leave();
    }

    @Test
    public void talkShowsTheNpcsWords() throws Exception {
        final GameCanvas game = city();
        CityDriver.openNpc("钱庄掌柜");
        CityDriver.choose("对  话");
        GameDriver.waitFor("the words", new GameDriver.Condition() {
            public boolean holds() {
                return game.assets.size() > 1 && game.assets.get(1).enabled;
            }
        });
        Object[] lines = (Object[]) SocialDriver.field(game.assets.get(1), "lines");
        assertEquals("银子放在我这里最安全。", SocialDriver.field(lines[0], "text"));
        // -7 closes the dialog, so leave's -5 and back presses start from the NPC screen.
        GameDriver.press(-7);
        leave();
    }

    @Test
    public void travelByTheWorldMapMovesToAnotherCity() throws Exception {
        final GameCanvas game = city();
        final PlayerData player = game.mainScreen.player;
        int copper = player.energy;
        CityDriver.openNpc("驿站车夫");
        CityDriver.choose("传  送");
        CityDriver.awaitState(101);
        ItemsDriver.settle();
        GameDriver.press(-2); // 洛阳 to 长安 below it
        GameDriver.press(-5);
        CityDriver.awaitPopup("是否要移动到长安?");
        GameDriver.press(-5);
        GameDriver.waitFor("长安", new GameDriver.Condition() {
            public boolean holds() {
                return game.stateCode == 100 && game.cityScene.cityMap.areaName.equals("长安");
            }
        });
        // Arriving in 长安 sets map index 2, and the trip costs 50 copper.
        assertEquals(2, player.mapIndex);
        assertEquals(copper - 50, player.energy);
    }
}
