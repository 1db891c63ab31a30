/*
 * Full-screen text entry with a single OK-type command (type 4). On OK it writes the entered text
 * into the TextInputItem callback and calls returnToPrevious, which puts the game canvas back on
 * the display.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public final class NameInputBox extends TextBox implements CommandListener {

    private Command okCommand;
    private TextInputItem callback;
    private GameCanvas game;
    private String title;

    public NameInputBox(GameCanvas game, TextInputItem callback, String title, String hint, int maxSize, int inputMode) {
        super(title, hint, maxSize, inputMode);
        this.game = game;
        this.callback = callback;
        this.title = title;
        okCommand = new Command("\u786E\u5B9A", 4, 1);
        addCommand(okCommand);
        setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        if(command == okCommand)
        {
            // For one specific title the input needs at least two characters; shorter text leaves
            // the box open and the callback untouched.
            if(title.equals("\u8F93\u5165\u516C\u4F1A\u540D\u79F0"))
            {
                if(getString().length() >= 2)
                {
                    callback.setText(getString());
                    game.returnToPrevious();
                }
            } else
            {
                callback.setText(getString());
                game.returnToPrevious();
            }
        }
    }
}
