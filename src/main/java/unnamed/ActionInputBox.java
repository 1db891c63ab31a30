/*
 * Shows an editable text box with a single confirm command; confirming hands any non-empty text to
 * the listener's onConfirm and then returns the game to its previous screen, whether or not text
 * was entered.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/**
 * Text box that passes the entered text to a listener when confirmed.
 */
public final class ActionInputBox extends TextBox implements CommandListener {

    private Command okCommand;
    private ActionItem listener;
    private GameCanvas game;

    public ActionInputBox(GameCanvas game, ActionItem listener, String title, String text, int maxSize, int constraint) {
        super(title, text, maxSize, constraint);
        this.game = game;
        this.listener = listener;
        // Type 4 is Command.OK in MIDP, and priority 1 places it ahead of commands with larger
        // priority values.
        okCommand = new Command("确定", 4, 1);
        addCommand(okCommand);
        setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable d) {
        if (command == okCommand) {
            if (!getString().equals("")) {
                listener.onConfirm(getString());
            }

            game.returnToPrevious();
        }
    }
}
