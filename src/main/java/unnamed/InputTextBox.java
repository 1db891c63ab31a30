/*
 * Shows a native MIDP text box with one OK command. Confirming copies the entered string into the
 * given TextInputField and asks the owner canvas to go back to the previous screen.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public final class InputTextBox extends TextBox implements CommandListener {
    private GameCanvas owner;
    private Command confirmCommand;
    private TextInputField listener;

    public InputTextBox(GameCanvas game, TextInputField listener, String title, String initialText, int maxCharLen, int constraints) {
        super(title, initialText, maxCharLen, constraints);
        this.owner = game;
        this.listener = listener;
        this.confirmCommand = new Command("确定", Command.OK, 1);
        addCommand(this.confirmCommand);
        setCommandListener(this);
    }

    // Hands the entered text to the listener and goes back
    public final void commandAction(Command command, Displayable display) {
        if (command == this.confirmCommand) {
            // The text is handed over before going back, so the field already holds the new value
            // when the earlier screen returns.
            this.listener.setText(this.getString());
            this.owner.returnToPrevious();
        }
    }
}
