package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Issue 10: the title's 设置 saves 同屏人数, 音乐 and 显示 to record 1; read back, the form shows them. */
public class SettingsTest {
    @Test
    public void settingsSavedAndReadBack() throws Exception {
        GameCanvas game = GameDriver.title();
        openSettings();
        choose(4, 1); // 同屏人数 15人
        choose(5, 1); // 音乐 打开
        choose(6, 2); // 显示 全部显示
        LoginDriver.select(10); // 确定
        LoginDriver.shown(3);
        GameConfig.playerCountOption = 0;
        GameConfig.musicEnabled = false;
        GameConfig.displayMode = 0;
        game.mainScreen.loadProfile(1); // as the next start reads it
        openSettings();
        assertEquals(1, game.assets.get(4).selected);
        assertEquals(1, game.assets.get(5).selected);
        assertEquals(2, game.assets.get(6).selected);
    }

    private static void openSettings() {
        GameDriver.press(-2);
        GameDriver.press(-2);
        GameDriver.press(-5); // 设置
        LoginDriver.shown(115);
    }

    /** Right presses on the option until it shows that choice (a press made while music starts can be missed). */
    private static void choose(int index, int choice) {
        LoginDriver.focus(index);
        for (int i = 0; i < 10 && GameDriver.game.assets.get(index).selected != choice; i++) {
            GameDriver.press(-4);
        }
        assertEquals(choice, GameDriver.game.assets.get(index).selected);
    }
}
