/*
 * Lets the player type text in an input box and sends the confirmed text to the owning canvas as a
 * string request, with the request code chosen by actionMode. openDialog shows the box; onConfirm
 * takes the entered text. An inactive item sends nothing.
 */
package unnamed;

// Text item whose confirmed input is sent as a request, depending on its mode
public final class ActionItem extends AnchoredWidget {
    public int limit = 100;
    private String title;
    private GameCanvas owner;
    private boolean active;
    private int actionMode;

    public ActionItem(GameCanvas owner, String title, String text, int limit, boolean active, int actionMode) {
        this.limit = limit;
        this.title = title;
        this.text = text;
        this.owner = owner;
        this.active = active;
        this.actionMode = actionMode;
    }

    public final void openDialog(int maxChars) {
        // A new box is built on each call, given this item along with the title, current text,
        // limit and maxChars, and then shown through the owner.
        ActionInputBox inputBox = new ActionInputBox(this.owner, this, this.title, this.text, this.limit, maxChars);
        this.owner.showDisplayable(inputBox);
    }

    /**
     * Mode 0 sends with code 301 even when the text is empty, and first sets the chat screen's
     * cooldownStart to the current time. Modes 1 to 3 send with codes 302 to 304, and mode 4 sends
     * with 307; all four skip empty text. Any other mode sends nothing.
     */
    public final void onConfirm(String then) {
        if (this.active) {
            switch (this.actionMode) {
                case 0:
                    this.owner.chatScreen.cooldownStart = System.currentTimeMillis();
                    this.owner.sendString(301, then);
                    break;
                case 1:
                    if (!then.equals("")) {
                        this.owner.sendString(302, then);
                    }
                    break;
                case 2:
                    if (!then.equals("")) {
                        this.owner.sendString(303, then);
                    }
                    break;
                case 3:
                    if (!then.equals("")) {
                        this.owner.sendString(304, then);
                    }
                    break;
                case 4:
                    if (!then.equals("")) {
                        // The raw entry is kept before the GM's six-character key is put in front
                        // of it for the request.
                        this.owner.gmChatScreen.pendingMessage = then;
                        then = GameUtils.normalizeKey(owner.cityScene.gmName) + then;
                        this.owner.sendString(307, then);
                    }
                    break;
            }
        }
    }

    /**
     * Returns type code 4, the same value TextInputItem returns.
     */
    public final int getType() {
        return 4;
    }
}
