package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import main.GameMIDlet;

/**
 * Shared steps of the login job tests (issues 9, 10), all by keys and the text editors as a user
 * goes: the login form, registering an account, logging in, creating a role.
 */
final class LoginDriver {
    private LoginDriver() {
    }

    /** Starts the game and goes from the title menu (登录) and the first server group to the login form. */
    static GameCanvas loginForm() throws Exception {
        GameDriver.title();
        toLoginForm();
        return GameDriver.game;
    }

    /** From the title menu: 登录 (the server groups), then the first group: the login form. */
    static void toLoginForm() {
        GameDriver.press(-5);
        shown(140);
        GameDriver.press(-5);
        shown(4);
    }

    /** Waits until the screen of that state code is set up (onShow flags it first, then builds it). */
    static void shown(final int code) {
        GameDriver.waitFor("state code " + code, new GameDriver.Condition() {
            public boolean holds() {
                return GameDriver.game.stateCode == code && GameDriver.game.stateChanged;
            }
        });
        GameDriver.frames(2);
    }

    /** Moves the focus down to the widget at that index. */
    static void focus(int index) {
        for (int i = 0; i < 12 && GameDriver.game.assets.selectedIndex != index; i++) {
            GameDriver.press(-2);
        }
        assertEquals(index, GameDriver.game.assets.selectedIndex);
    }

    static void select(int index) {
        focus(index);
        GameDriver.press(-5);
    }

    /** Opens the editor of the field at that index, types the text and confirms it (its OK command). */
    static void type(int index, String text) throws Exception {
        select(index);
        TextBox box = (TextBox) Display.getDisplay(GameMIDlet.getInstance()).getCurrent();
        box.setString(text);
        for (Field f : box.getClass().getDeclaredFields()) {
            if (f.getType() == Command.class) {
                f.setAccessible(true);
                ((CommandListener) box).commandAction((Command) f.get(box), box);
            }
        }
        GameDriver.frames(3);
    }

    /** On the login form: 注册, the three fields, 注册 (the register form's button is widget 5). */
    static void register(String account, String password) throws Exception {
        select(4);
        shown(5);
        type(1, account);
        type(2, password);
        type(3, password);
        select(5);
    }

    /** On the login form: account, password, 登录. */
    static void login(String account, String password) throws Exception {
        type(0, account);
        type(1, password);
        select(3);
    }

    /** On the login form: logs in, then goes past the notice pages (select) to the role list. */
    static void loginToRoleList(String account, String password) throws Exception {
        login(account, password);
        shown(136);
        GameDriver.press(-5);
        shown(6);
    }

    /** On the role list: 创建角色, the name, 猛男 (0) or 靓女 (1), 确定. */
    static void createRole(String name, int gender) throws Exception {
        select(3);
        shown(7);
        type(1, name);
        focus(3);
        for (int i = 0; i < gender; i++) {
            GameDriver.press(-4);
        }
        select(4);
    }

    /** The text of the message popup that shows next. */
    static String message() {
        GameDriver.waitFor("a message", new GameDriver.Condition() {
            public boolean holds() {
                WidgetList display = GameDriver.game.assets;
                return display.hasHero && display.current() instanceof OptionPopup
                    && ((OptionPopup) display.current()).kind == 0;
            }
        });
        return GameDriver.game.assets.current().text;
    }
}
