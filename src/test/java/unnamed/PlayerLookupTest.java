package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * Issue 20: finding and viewing another player (bob, online beside the hero): 查询 by name and
 * by the online list, 人物信息 from the player menu, and the rankings' tabs (礼官 排行榜).
 */
public class PlayerLookupTest {
    /** The hero in the city with bob beside it, from wherever the last test left the game. */
    private static GameCanvas city() throws Exception {
        if (GameDriver.game == null) {
            BoardPkDriver.peerBeside(SocialDriver.enterCity("lookup", "hero"), "bob", "bob");
        }
        for (int i = 0; i < 5 && GameDriver.game.stateCode != 100; i++) {
            GameDriver.press(-7);
        }
        ItemsDriver.settle();
        return GameDriver.game;
    }

    /** Waits for code 19 showing bob's record (level 1, from reply 144). */
    private static void awaitBob(final GameCanvas game) {
        GameDriver.waitFor("bob's info", new GameDriver.Condition() {
            public boolean holds() {
                return game.stateCode == 19 && game.stateChanged && "bob".equals(game.inventoryScreen.selectedPlayer);
            }
        });
        assertFalse(game.inventoryScreen.isBagView);
        assertEquals("1", game.inventoryScreen.playerStats[1]);
    }

    @Test
    public void searchByNameShowsThatPlayer() throws Exception {
        GameCanvas game = city();
        SocialDriver.menu(4, -1); // 查询
        LoginDriver.shown(10);
        LoginDriver.select(2); // 名字查找
        LoginDriver.shown(12);
        ((TextInputField) game.assets.get(0)).setText("bob");
        LoginDriver.select(1);
        awaitBob(game);
    }

    @Test
    public void onlineListShowsThePlayersAndOpensOne() throws Exception {
        final GameCanvas game = city();
        SocialDriver.menu(4, -1);
        LoginDriver.shown(10);
        LoginDriver.select(3); // the players online: 141
        LoginDriver.shown(13);
        ScrollMenu list = (ScrollMenu) game.assets.get(0);
        assertEquals(2, list.getCount());
        assertEquals("hero|1级|bob|1级", list.getCell(0, 0) + "|" + list.getCell(0, 1) + "|" + list.getCell(1, 0) + "|" + list.getCell(1, 1));
        GameDriver.press(-2);
        GameDriver.press(-5);
        awaitBob(game);
    }

    @Test
    public void playerMenuInfoShowsTheHoveredPlayer() throws Exception {
        GameCanvas game = city();
        PlayerCharacter bob = (PlayerCharacter) game.cityScene.cityMap.allies.elementAt(0);
        CityDriver.walkTo(bob.anchorX - 20, bob.anchorY);
        for (int i = 0; i < 20 && game.stateCode != 104; i++) {
            GameDriver.press(-5); // the player menu, once the hero faces bob
        }
        CityDriver.choose("人物信息");
        awaitBob(game);
    }

    @Test
    public void rankingTabsListTheirRows() throws Exception {
        final GameCanvas game = city();
        CityDriver.openNpc("礼官");
        CityDriver.choose("排 行 榜");
        LoginDriver.shown(60);
        ItemsDriver.settle();
        ScrollMenu list = (ScrollMenu) game.assets.get(1);
        assertEquals(2, list.getCount()); // 玩家击杀: every role, with 0 kills
        assertEquals("0", list.getCell(0, 1));
        GameDriver.press(-3); // 奇门, the titles and who leads each
        ItemsDriver.settle();
        list = (ScrollMenu) game.assets.get(1);
        assertEquals(7, list.getCount());
        assertEquals("杀人最快", list.getCell(0, 0));
        assertEquals("成就最多", list.getCell(6, 0));
    }
}
