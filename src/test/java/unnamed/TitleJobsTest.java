package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 20: the jobs around the title menu: 帮助 and 关于, clearing the stored data (in game, which
 * also drops the connection), deleting a role on the role list, and 退出 (last: it ends the game).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleJobsTest {
    /** The title menu, from wherever the last test left the game. */
    private static GameCanvas title() throws Exception {
        if (GameDriver.game == null) {
            return GameDriver.title();
        }
        for (int i = 0; i < 8 && GameDriver.game.stateCode != 3; i++) {
            GameDriver.press(-7);
        }
        LoginDriver.shown(3);
        return GameDriver.game;
    }

    /** Moves the title menu to the entry and selects it. */
    private static void choose(String label) {
        for (int i = 0; i < 6 && !GameDriver.game.assets.current().text.equals(label); i++) {
            GameDriver.press(-2);
        }
        GameDriver.press(-5);
    }

    @Test
    public void aboutAndHelpShowTheirText() throws Exception {
        GameCanvas game = title();
        choose("帮助");
        LoginDriver.shown(142);
        assertEquals("方向键:行走,选择菜单项", ((String[]) SocialDriver.field(game.mainScreen, "helpLines"))[0]);
        GameDriver.press(-5);
        LoginDriver.shown(3);
        choose("关于");
        LoginDriver.shown(141);
        assertEquals("本程序是一款手机网络角色", ((String[]) SocialDriver.field(game.mainScreen, "aboutLines"))[0]);
        GameDriver.press(-7);
        LoginDriver.shown(3);
    }

    @Test
    public void clearingStoredDataEmptiesTheItemCacheAndDisconnects() throws Exception {
        GameCanvas game = title();
        new SocialDriver.Peer("wiper", "wiper", false).close();
        SocialDriver.logInToCity(game, "wiper");
        assertFalse(new SaveStore().readRecord(2).length() == 0); // the item records the login saved
        SocialDriver.menu(8, -1); // 游戏设置
        LoginDriver.shown(115);
        LoginDriver.select(9); // 清除数据
        CityDriver.awaitPopup("是否要清除存储的数据,此操作会断开网络连接,是否继续");
        GameDriver.press(-5);
        CityDriver.awaitPopup("与服务器断开连接");
        assertEquals(4, game.stateCode);
        assertEquals("", new SaveStore().readRecord(2));
        assertEquals(0, game.mainScreen.itemCache.size());
    }

    @Test
    public void deletingARoleTakesItOffTheRoleList() throws Exception {
        final GameCanvas game = title();
        new SocialDriver.Peer("twins", "keeper", false).close();
        new SocialDriver.Peer("twins", "goner", false).close();
        LoginDriver.toLoginForm();
        LoginDriver.loginToRoleList("twins", "twins");
        for (int i = 0; i < 3 && !game.assets.get(1).text.equals("goner"); i++) {
            GameDriver.press(-4); // the next role
        }
        LoginDriver.select(4); // 删除
        CityDriver.awaitPopup("是否要删除角色goner?");
        GameDriver.press(-4); // 否 is lit first: over to 是
        GameDriver.press(-5);
        CityDriver.awaitPopup("删除成功");
        assertEquals("keeper", String.join("|", (String[]) SocialDriver.field(game.assets.get(1), "items")));
    }

    @Test
    public void quitFromTheTitleEndsTheGame() throws Exception {
        title();
        choose("退出");
        CityDriver.awaitPopup("是否要退出?");
        GameDriver.press(-5);
        GameDriver.waitFor("the game to end", new GameDriver.Condition() {
            public boolean holds() {
                return org.microemu.MIDletBridge.getCurrentMIDlet() != main.GameMIDlet.getInstance();
            }
        });
    }
}
