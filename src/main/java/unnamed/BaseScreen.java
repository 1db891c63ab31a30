/*
 * Abstract base for game screens that holds the owning canvas, its widget list and the last key
 * code, where -100 means no pending key. tick runs update before onShow.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen
{
    public int key;
    public GameCanvas game;
    public WidgetList display;

    protected BaseScreen() {
        this.key = -100;
        this.game = null;
        this.display = null;
    }

    public void setKey(int key) {
        this.key = key;
    }

    /**
     * Clears the pending key only when the flag is true, so a caller can keep the key for the next
     * tick.
     */
    public final void clearKeyIf(boolean deactivate) {
        if (deactivate) {
            this.key = -100;
        }
    }

    public void resetKey() {
        this.key = -100;
    }

    public abstract void onShow();

    public abstract void paint(final Graphics graphics);

    public abstract void update();

    public void tick() {
        this.update();
        this.onShow();
    }

    public abstract void handlePacket(final Packet packet);
}
