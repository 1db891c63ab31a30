package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Issue 20: walking off the city's left edge opens the route list; a route above the player's
 * level is refused, and one within it leads into its battle map (mode 3).
 */
public class FieldRouteTest {
    @Test
    public void routeListRefusesTheHighRouteAndEntersTheOther() throws Exception {
        final GameCanvas game = SocialDriver.enterCity("router", "router");
        CityDriver.walk(-3, new GameDriver.Condition() {
            public boolean holds() {
                return game.stateCode == 101;
            }
        });
        ItemsDriver.choose(1, "许昌"); // 虎牢古道, level 20
        CityDriver.awaitPopup("是否要移动到许昌?");
        GameDriver.press(-5);
        CityDriver.awaitPopup("需要20级才能进入");
        GameDriver.press(-5);
        ItemsDriver.choose(1, "长安"); // 城西官道, level 1
        CityDriver.awaitPopup("是否要移动到长安?");
        GameDriver.press(-5);
        BattleDriver.awaitBattle();
        assertEquals(3, game.fightScreen.mode);
        assertEquals(100, CityDriver.player().mapIndex);
        assertEquals("城西官道", game.fightScreen.battle.areaName);
    }
}
