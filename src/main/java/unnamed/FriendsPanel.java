/*
 * Runs a paged friend list and blacklist: game3.stateCode decides what onShow builds, what update
 * handles and what paint draws, with 50 and 51 showing the list and 53 a name-entry form. Players
 * are kept in entries as alternating name and flag strings, filled by loadList from replies that
 * handlePacket routes by type, and shown seven per page through buildRows. Keys arrive through
 * setKey, are handled once by update, then cleared. Add and remove requests keep the name in
 * selectedName for the reply handlers; after a successful add the list is reloaded from
 * pendingData rather than requested again.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class FriendsPanel extends BaseScreen {

    /**
     * Holds the last key code passed to setKey, not a list position; -100 means no key is pending,
     * and resetKey restores it after every update pass.
     */
    public int selectedIndex = -100;
    /**
     * Same object as game.assets; showFriendMenu and showNameInput fill it with children at fixed
     * indices that the key handlers read back.
     */
    private WidgetList panel;
    private GameCanvas game3;
    /**
     * Alternating name and flag strings, so player i sits at indices 2*i and 2*i+1 and the player
     * count is size()/2.
     */
    private Vector entries;
    /**
     * 0 selects the friend list and 1 the blacklist; it decides which request type is sent and
     * which menu items are offered.
     */
    public byte listType;
    /**
     * Zero-based page number; loadList leaves it unchanged, while switching tabs resets it to 0.
     */
    private int pageIndex = 0;
    /**
     * Matches setVisibleRows(7) in showFriendMenu and the row-6 check in handleKeyInput.
     */
    private int pageSize = 7;
    private int pageCount = 1;
    /**
     * Name of the player being added or removed
     */
    private String selectedName;
    /**
     * true when pendingMessage is to be shown as a pop-up
     */
    private boolean messagePending;
    private String pendingMessage;
    /**
     * true when the connecting indicator is to be shown before the list is requested.
     */
    public boolean needsRefresh;
    /**
     * The list data, names and online states, kept to reload the list after an add
     */
    public String pendingData;
    /**
     * true after a reply to an add request, until the list view is rebuilt
     */
    public boolean dataReady;
    /**
     * Animation frame that determines position of the page arrows
     */
    public int animFrame;
    /**
     * Vertical offsets for the bouncing page arrows
     */
    public int[] bounceOffsets;

    public FriendsPanel(GameCanvas game) {
        pendingData = "";
        dataReady = false;
        animFrame = 0;
        bounceOffsets = new int[]{0, 1, 2, 3, 2, 1};
        int[] colors = {8202246, 11757853, 15963186, 16166734, 16504453};
        this.game3 = game;
        panel = game.assets;
        entries = new Vector();
    }

    /**
     * Clears the pending key code
     */
    public final void resetKey() {
        selectedIndex = -100;
    }

    public final void setKey(int key) {
        selectedIndex = key;
    }

    /**
     * The first six characters of each body are dropped before dispatch; 311 and 315 both reload
     * the list, 312 and 316 both report an add, and 313 and 317 report removals. Other types are
     * ignored, and any exception, such as one from a body shorter than six characters, is printed
     * and swallowed.
     */
    public final void handlePacket(Packet packet) {
        try {
            String data = new String(packet.body, "UTF-8");
            switch (packet.type) {
                case 311:
                    loadList(data.substring(6));
                    return;

                case 312:
                    onAddResult(data.substring(6));
                    return;

                case 313:
                    removeFriend(data.substring(6));
                    return;

                case 315:
                    loadList(data.substring(6));
                    return;

                case 316:
                    onAddResult(data.substring(6));
                    return;

                case 317:
                    removeBlacklisted(data.substring(6));
                    return;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }

    /**
     * Decodes a name as it appears in the list data.
     *
     * @param name the encoded name
     */
    public final String decodeName(String name) {
        return GameUtils.stripSuffix(name);
    }

    /**
     * Handles the server reply to removing a friend
     *
     * @param reply
     */
    public final void removeFriend(String reply) {
        // A reply starting with '1' means success; the name and its flag are removed as a pair,
        // because after the first removal the flag shifts into the same index.
        if (reply.substring(0, 1).equals("1")) {
            int index = entries.indexOf(selectedName);
            entries.removeElementAt(index);
            entries.removeElementAt(index);
            selectedName = "";
            return;
        }
        showMessage("无此玩家");
    }

    /**
     * Handles the removal reply for the blacklist (type 317) exactly as removeFriend does for
     * friends.
     */
    public final void removeBlacklisted(String reply) {
        if (reply.substring(0, 1).equals("1")) {
            int index = entries.indexOf(selectedName);
            entries.removeElementAt(index);
            entries.removeElementAt(index);
            selectedName = "";
            return;
        }
        showMessage("无此玩家");
    }

    public final void onAddResult(String reply) {
        // On success, the rest of the reply after the leading '1' is the new player's flag, which
        // is appended after selectedName. pendingData is then rebuilt from every entry's
        // normalized name followed by its flag, and state 50 with dataReady makes showFriendMenu
        // load it without another request.
        if (reply.substring(0, 1).equals("1")) {
            entries.addElement(selectedName);
            entries.addElement(reply.substring(1));
            selectedName = "";
            pendingData = "";
            for (int i = 0; i < entries.size() / 2; i++) {
                String data = pendingData;
                pendingData = new StringBuffer(String.valueOf(data)).append(GameUtils.normalizeKey((String) entries.elementAt((2 * i)))).toString();
                String data1 = pendingData;
                pendingData = new StringBuffer(String.valueOf(data1)).append((String) entries.elementAt((2 * i) + 1)).toString();
            }

            game3.setStateCode(50);
            dataReady = true;
            return;
        }
        // On failure, the text after the first character picks the message, and other codes show
        // none; both outcomes set dataReady and return to state 50.
        if (reply.substring(1).equals("1")) {
            showMessage("无此玩家");
        } else if (reply.substring(1).equals("2")) {
            showMessage("已有此玩家");
        } else if (reply.substring(1).equals("3")) {
            showMessage("已达到上限");
        }
        dataReady = true;
        game3.setStateCode(50);
    }

    /**
     * Only queues the text; the next paintInput or paintList passes it to the dialog and clears
     * the flag.
     */
    public final void showMessage(String message) {
        pendingMessage = message;
        messagePending = true;
    }

    /**
     * Load the friend or blacklist data into the list
     */
    public final void loadList(String data) {
        // Data is read as 7-character records: six characters of name, then one flag character.
        // For example, "abcdef1ghijkl0" gives two records, and entries becomes abcdef, 1, ghijkl,
        // 0 (names after decodeName).
        entries.removeAllElements();
        if (!data.equals("")) {
            // online entries first, then the offline ones
            int i = 0;
            // The last record's flag is read to the end of data, so any extra trailing characters
            // keep it from matching either pass. Records whose flag is neither '1' nor '0' are
            // added by neither loop.
            int i1 = data.length() / 7;
            for (int j = 0; j < i1; j++) {
                if (j < i1 - 1) {
                    if (data.substring((i * 7) + 6, (i * 7) + 7).equals("1")) {
                        entries.addElement(decodeName(data.substring(i * 7, (i * 7) + 6)));
                        entries.addElement(data.substring((i * 7) + 6, (i * 7) + 7));
                    }
                } else if (data.substring((i * 7) + 6).equals("1")) {
                    entries.addElement(decodeName(data.substring(i * 7, (i * 7) + 6)));
                    entries.addElement(data.substring((i * 7) + 6));
                }
                i++;
            }

            int k = 0;
            for (int l = 0; l < i1; l++) {
                if (l < i1 - 1) {
                    if (data.substring((k * 7) + 6, (k * 7) + 7).equals("0")) {
                        entries.addElement(decodeName(data.substring(k * 7, (k * 7) + 6)));
                        entries.addElement(data.substring((k * 7) + 6, (k * 7) + 7));
                    }
                } else if (data.substring((k * 7) + 6).equals("0")) {
                    entries.addElement(decodeName(data.substring(k * 7, (k * 7) + 6)));
                    entries.addElement(data.substring((k * 7) + 6));
                }
                k++;
            }

        }
        // Child 1 is the player list laid out by showFriendMenu; buildRows fills it for the
        // current pageIndex.
        ScrollMenu scrollmenu = (ScrollMenu) panel.get(1);
        scrollmenu.setRows(buildRows(entries));
        scrollmenu.setColumnOffsets(new int[]{30, 130});
        colorizeStatus(scrollmenu);
        game3.dialog.resetSelection(1);
        // Ceiling of the player count over pageSize: 14 players give 2 pages, 15 give 3, and 0
        // gives 0, which is raised to 1 below.
        pageCount = entries.size() / 2 % pageSize != 0 ? ((entries.size() / 2) / pageSize) + 1 : (entries.size() / 2) / pageSize;
        if (pageCount == 0) {
            pageCount = 1;
        }
    }

    public final void paint(Graphics graphics) {
        // States 50 and 51 draw the list and 53 draws the name form; 52 and any other code draw
        // nothing.
        switch (game3.stateCode) {
            case 50:
                paintList(graphics);
                return;

            case 51:
                paintList(graphics);
                return;

            case 52:
            default:
                return;

            case 53:
                paintInput(graphics);
                return;
        }
    }

    public final void paintInput(Graphics graphics) {
        game3.dialog.drawBackground(graphics, true);
        GameUtils.drawPanel(graphics, 11, 75, 218, 120);
        graphics.drawImage(game3.dialog.scrollImages[1], GameConfig.screenWidth >> 1, 96, 17);
        graphics.setColor(5439481);
        graphics.drawString("\u8F93\u5165\u5BF9\u65B9\u6635\u79F0", 50, 100, 0);
        panel.drawAll(graphics);
        // A message queued by showMessage is handed to the dialog once, and then the flag is
        // cleared.
        if (messagePending) {
            game3.dialog.showMessage(pendingMessage, true);
            messagePending = false;
        }
    }

    public final void paintList(Graphics graphics) {
        game3.dialog.drawBackground(graphics, false);
        GameUtils.drawFrame(graphics, 10, 33, 220, 255, AnchoredWidget.borderColors, true, true);
        game3.dialog.drawLevelIndicators(graphics, 2, 1, false);
        graphics.setColor(0xffffff);
        // The label shows the 1-based page over pageCount; anchor 33 is Graphics.BOTTOM|HCENTER,
        // placing it at the bottom centre of the screen.
        graphics.drawString(new StringBuffer("\u7b2c").append(pageIndex + 1).append("/").append(pageCount).append("\u9875").toString(), GameConfig.screenWidth >> 1, GameConfig.screenHeight, 33);
        if (pageIndex + 1 != 1 || pageIndex + 1 != pageCount) {
            animFrame++;
            // animFrame runs from 0 to 11 and is halved to index the six bounceOffsets, so each
            // offset holds for two frames; for example, animFrame 7 gives offset 3.
            if (animFrame > (bounceOffsets.length * 2) - 1) {
                animFrame = 0;
            }
        }
        // The up arrow appears only past the first page. The down arrow appears only while players
        // remain beyond this page; for example, pageIndex 0 with 8 players shows it because 7 < 8.
        if (pageIndex != 0) {
            graphics.drawImage(game3.dialog.sliderImages[2], GameConfig.screenWidth >> 1, 37 + bounceOffsets[animFrame / 2], 17);
        }
        if ((pageIndex + 1) * pageSize < entries.size() / 2) {
            graphics.drawImage(game3.dialog.sliderImages[3], GameConfig.screenWidth >> 1, 245 + ((3 + game3.dialog.sliderImages[2].getHeight()) * 2) - bounceOffsets[animFrame / 2], 33);
        }
        panel.drawAll(graphics);
        if (messagePending) {
            game3.dialog.showMessage(pendingMessage, true);
            messagePending = false;
        }
    }

    /**
     * Sets the color of the list entries, according to online status
     *
     * @param menu the menu in question
     */
    public final void colorizeStatus(ScrollMenu menu) {
        // A row whose status cell holds the text that buildRows writes for a flag other than '0'
        // gets the first colour; any other row gets the second.
        int[] colors = new int[menu.getCount()];
        for (int i = 0; i < colors.length; i++) {
            if (menu.getCell(i, 1).equals("\u5728\u7EBF")) {
                colors[i] = 10035712;
            } else {
                colors[i] = 10516052;
            }
        }

        menu.setRowColors(colors);
    }

    public final String[][] buildRows(Vector v) {
        Vector d = new Vector();
        // Walks player indices pageSize*pageIndex through pageSize*(pageIndex+1)-1 and skips those
        // past the player count; with 10 players and pageIndex 1, that is players 7 to 9, giving
        // three rows.
        for (int i = pageSize * pageIndex; i < pageSize * (pageIndex + 1); i++) {
            if (i < entries.size() / 2) {
                String status;
                // Flag "0" gets one status text, and any other flag gets the text that
                // colorizeStatus and buildMenuItems test for.
                if (((String) entries.elementAt((2 * i) + 1)).equals("0")) {
                    status = "\u4E0D\u5728\u7EBF";
                } else {
                    status = "\u5728\u7EBF";
                }
                d.addElement(entries.elementAt(i * 2));
                d.addElement(status);
            }
        }

        String[][] result = new String[d.size() / 2][2];
        for (int i = 0; i < result.length; i++) {
            result[i][0] = (String) d.elementAt(i * 2);
            result[i][1] = (String) d.elementAt((i * 2) + 1);
        }

        return result;
    }

    public final void onShow() {
        // Builds the layout only when this panel is the current screen and game3.stateChanged is
        // false. Setting the flag first stops later calls from rebuilding until it is cleared
        // again, and it also lets update run.
        if (game3.currentScreen != this) {
            return;
        }
        if (game3.stateChanged) {
            return;
        }
        game3.stateChanged = true;
        switch (game3.stateCode) {
            case 50:
                showFriendMenu();
                break;

            case 51:
                break;

            case 52:
            default:
                break;

            case 53:
                showNameInput();
                break;
        }

    }

    public final void showNameInput() {
        // Child 0 is the text field and child 1 the confirm button, the indices handleFriendInput
        // reads; selection starts on the field.
        panel.clear();
        TextInputItem textfield = new TextInputItem(game3, game3.dialog.scrollImages, "\u8F93\u5165\u5BF9\u65B9\u6635\u79F0", "", 6, 45, 128, 130, 20, false, false);
        textfield.setAnchor(20);
        panel.add(textfield);
        AnimatedSprite okButton = new AnimatedSprite(game3.dialog.textureImages, "\u786E\u5B9A");
        okButton.setPosition(GameConfig.screenWidth >> 1, 160);
        okButton.setAnchor(17);
        okButton.setFrames(game3.dialog.textureImages);
        panel.add(okButton);
        panel.select(0);
    }

    public final void showFriendMenu() {
        // Lays out the tabs as child 0, the seven-row player list as child 1 and a disabled option
        // list as child 2, which are the indices that loadList and handleKeyInput cast and read.
        panel.clear();
        // This is set just before the check below, so the connecting indicator is shown with every
        // request.
        needsRefresh = true;
        String[] tabnames = {"\u597D\u53CB", "\u9ED1\u540D\u5355"};
        TabBar tabs = game3.dialog.newTabBar(tabnames, 17, 10, 0);
        tabs.selected = listType;
        tabs.badgeHeight = 0;
        panel.add(tabs);
        ScrollMenu list = new ScrollMenu(game3.dialog.selectorImages, new String[]{"\u6635\u79F0", "\u5728\u7EBF\u72B6\u6001"}, new String[0][], new int[]{30, 130});
        list.visible3 = false;
        list.setPosition(GameConfig.screenWidth >> 1, 56);
        list.setAnchor(17);
        list.setVisibleRows(7);
        ScrollMenu hint = game3.dialog.newOptionList(new String[]{""}, "", 0, GameConfig.screenHeight, 36, true);
        hint.enabled = false;
        panel.add(list);
        panel.add(hint);
        panel.select(1);
        // Without dataReady, the list for the current listType is requested from the server. With
        // dataReady and stored pendingData, that data is loaded locally and both are cleared.
        if (!dataReady) {
            if (needsRefresh) {
                game3.dialog.showConnecting();
                needsRefresh = false;
            }
            if (listType == 0) {
                game3.sendString(311, "");
                return;
            }
            if (listType == 1) {
                game3.sendString(315, "");
                return;
            }
        } else if (!pendingData.equals("")) {
            loadList(pendingData);
            pendingData = "";
            dataReady = false;
            return;
        }
    }

    public final String[] buildMenuItems(ScrollMenu list) {
        // This local variable hides the entries field and collects only menu texts.
        Vector entries = new Vector();
        // Per-player items appear only when the list has rows, and the first of them only when the
        // selected row shows the status text for a non-'0' flag. The tab's own items follow: three
        // for listType 0 and two for listType 1.
        if (list.getCount() > 0) {
            if (list.getCell(list.getSelected(), 1).equals("\u5728\u7EBF")) {
                entries.addElement("\u79C1\u804A");
            }
            entries.addElement("\u67E5\u770B\u4FE1\u606F");
        }
        if (listType == 0) {
            entries.addElement("\u6DFB\u52A0\u597D\u53CB");
            entries.addElement("\u5220\u9664\u597D\u53CB");
            entries.addElement("\u7EC4\u961F\u9080\u8BF7");
        } else if (listType == 1) {
            entries.addElement("\u6DFB\u52A0\u9ED1\u540D");
            entries.addElement("\u5220\u9664\u9ED1\u540D");
        }
        String[] items = new String[entries.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = (String) entries.elementAt(i);
        }

        return items;
    }

    public final void update() {
        // Does nothing until onShow has set game3.stateChanged; the key is cleared after each
        // pass, so each press is handled only once.
        if (!game3.stateChanged) {
            return;
        }
        switch (game3.stateCode) {
            case 50:
                handleKeyInput();
                break;

            case 51:
                handleKeyInput();
                break;

            case 52:
            default:
                break;

            case 53:
                handleFriendInput();
                break;
        }
        resetKey();
    }

    public final void handleFriendInput() {
        TextInputItem textFriend = (TextInputItem) panel.get(0);
        // Up and down move between the field and the button.
        if (game3.isUpKey(selectedIndex) || game3.isDownKey(selectedIndex)) {
            panel.moveSelection(game3.isUpKey(selectedIndex) ? -1 : 1);
            return;
        }
        // Select or the right soft key on the field switches the game to state 4 and opens the
        // editor; on the button, they submit the name.
        if (game3.isRightSoftKey(selectedIndex) || game3.isSelectKey(selectedIndex)) {
            if (panel.selectedIndex == 0) {
                game3.setState(4);
                textFriend.openEditor(0);
                return;
            }
            if (panel.selectedIndex == 1) {
                String text = textFriend.getText();
                // selectedName is stored before any check, so onAddResult can append it to entries
                // when the reply arrives.
                selectedName = GameUtils.normalizeKey(text);
                // Entering one's own name returns to the list without a request; empty text sends
                // nothing but still shows the connecting indicator.
                if (text.equals(game3.mainScreen.player.name)) {
                    game3.setStateCode(50);
                    return;
                } else {
                    if (!text.equals("")) {
                        if (listType == 0) {
                            game3.sendString(312, GameUtils.normalizeKey(text));
                        } else if (listType == 1) {
                            game3.sendString(316, GameUtils.normalizeKey(text));
                        }
                    }
                    game3.dialog.showConnecting();
                    return;
                }
            }
            return;
        } else if (game3.isLeftSoftKey(selectedIndex)) {
            game3.setStateCode(50);
            return;
        }
    }

    /**
     * The action handler of the friend and blacklist panel
     *
     * @param list the list of players
     * @param menu the menu of list options
     */
    public final void handleMenuAction(ScrollMenu list, ScrollMenu menu) {
        if (menu.text.equals("\u79C1\u804A")) {
            // The player index across pages is pageIndex*pageSize plus the row, doubled to reach
            // the name in entries; for example, page 1, row 2 is player 9 at entries index 18.
            String target = (String) entries.elementAt(((pageIndex * pageSize) + list.getSelected()) * 2);
            game3.chatScreen.targetName = target;
            game3.setStateCode(41);
            return;
        }
        if (menu.text.equals("\u67E5\u770B\u4FE1\u606F")) {
            listType = 0;
            game3.sendString(144, GameUtils.normalizeKey(list.getCell(list.getSelected(), 0)));
            game3.dialog.showConnecting();
            return;
        }
        if (menu.text.equals("\u6DFB\u52A0\u597D\u53CB")) {
            // The name form opens only below 30 friends; at the limit, a message is shown and the
            // option list is closed.
            if ((entries.size() / 2) < 30) {
                game3.setStateCode(53);
                return;
            } else {
                game3.dialog.showMessage("\u5DF2\u8FBE\u5230\u597D\u53CB\u4E0A\u9650", true);
                menu.enabled = false;
                return;
            }
        }
        if (menu.text.equals("\u5220\u9664\u597D\u53CB")) {
            if (entries.size() > 0) {

                String target = (String) entries.elementAt(((pageIndex * pageSize) + list.getSelected()) * 2);
                selectedName = target;
                // When the last player is removed, the selection steps up one row, and if that
                // player was alone on a later page, the view drops back one page. entries changes
                // only when the reply arrives.
                if ((pageIndex * pageSize) + list.getSelected() == (entries.size() / 2) - 1) {
                    if (pageIndex > 0 && list.getSelected() == 0) {
                        pageIndex--;
                        pageCount--;
                    }

                    list.moveSelection(-1);
                }

                game3.sendString(313, GameUtils.normalizeKey(target));
                game3.setStateCode(50);
                return;
            }

        } else if (menu.text.equals("\u7EC4\u961F\u9080\u8BF7")) {
            if (entries.size() > 0) {
                String target = (String) entries.elementAt(((pageIndex * pageSize) + list.getSelected()) * 2);
                game3.sendString(211, GameUtils.normalizeKey(target));
                game3.setStateCode(50);
                return;
            }

        } else if (menu.text.equals("\u6DFB\u52A0\u9ED1\u540D")) {
            // The blacklist allows up to 7 players before adding is refused.
            if ((entries.size() / 2) < 7) {
                game3.setStateCode(53);
                return;
            } else {
                game3.dialog.showMessage("\u5DF2\u8FBE\u5230\u9ED1\u540D\u4E0A\u9650", true);
                menu.enabled = false;
                return;
            }
        }

        if (menu.text.equals("\u5220\u9664\u9ED1\u540D")) {
            if (entries.size() > 0) {
                String target = (String) entries.elementAt(((pageIndex * pageSize) + list.getSelected()) * 2);
                selectedName = target;
                if ((pageIndex * pageSize) + list.getSelected() == (entries.size() / 2) - 1) {
                    if (pageIndex > 0 && list.getSelected() == 0) //Scroll UP mind you
                    {
                        pageIndex--;
                        pageCount--;
                    }

                    list.moveSelection(-1);
                }

                game3.sendString(317, GameUtils.normalizeKey(target));
                game3.setStateCode(50);
                return;
            }
        }
    }

    public final void handleKeyInput() {
        // While panel.hasHero is set, only select or the right soft key is handled: it removes the
        // selected widget, and if dataReady is set, clears it and re-enters state 50.
        if (panel.hasHero) {
            if (game3.isSelectKey(selectedIndex) || game3.isRightSoftKey(selectedIndex)) {
                panel.removeAt(panel.selectedIndex);
                if (dataReady) {
                    dataReady = false;
                    game3.setStateCode(50);
                    return;
                }
            }
            return;
        }
        ScrollMenu list = (ScrollMenu) panel.get(1);
        ScrollMenu menu = (ScrollMenu) panel.get(2);
        // With the option list open, keys drive it: up and down move, the right soft key runs the
        // chosen action, and the left soft key closes it and returns focus to the player list.
        if (menu.enabled) {
            if (game3.isUpKey(selectedIndex) || game3.isDownKey(selectedIndex)) {
                menu.moveSelection(game3.isUpKey(selectedIndex) ? -1 : 1);
                return;
            }

            if (game3.isRightSoftKey(selectedIndex)) {
                handleMenuAction(list, menu);
                return;
            }
            if (game3.isLeftSoftKey(selectedIndex)) {
                menu.enabled = false;
                panel.select(1);
            }
            return;
        }
        // Left and right switch tabs only toward the other list, restarting at page 0.
        if (game3.isLeftKey(selectedIndex)) {
            if (listType == 1) {
                pageIndex = 0;
                listType = 0;
                game3.setStateCode(50);
                return;
            }
            return;
        }
        if (game3.isRightKey(selectedIndex)) {
            if (listType == 0) {
                pageIndex = 0;
                listType = 1;
                game3.setStateCode(50);
                return;
            }
            return;
        }
        // Up from row 0 moves to the previous page: rows are rebuilt and recoloured, and the
        // selection is moved back by its current index to the first row.
        if (game3.isUpKey(selectedIndex)) {
            if (list.getSelected() != 0) {
                list.moveSelection(-1);
            } else if (pageIndex > 0) {
                pageIndex--;
                list.setRows(buildRows(entries));
                colorizeStatus(list);
                list.setColumnOffsets(new int[]{30, 130});
                list.moveSelection(-list.selected);
                return;
            }
            return;
        }
        if (game3.isDownKey(selectedIndex)) {
            // Row 6 is the last of the seven visible rows; down from it turns the page if players
            // remain, then returns the selection to row 0.
            if (list.getSelected() != 6) {
                list.moveSelection(1);
            } else if ((pageIndex + 1) * pageSize < entries.size() / 2) {
                pageIndex++;
                list.setRows(buildRows(entries));
                colorizeStatus(list);
                list.setColumnOffsets(new int[]{30, 130});
                list.moveSelection(-list.selected);
                return;
            }
            return;
        }
        // The right soft key fills the option list, sizes it to the item count, enables it and
        // moves focus to child 2.
        if (game3.isRightSoftKey(selectedIndex)) {
            menu.setItems(buildMenuItems(list));
            menu.setVisibleRows(buildMenuItems(list).length);
            menu.enabled = true;
            panel.select(2);
            return;
        }
        if (game3.isLeftSoftKey(selectedIndex)) {
            // The left soft key resets listType to 0 before leaving for the city scene.
            listType = 0;
            game3.cityScene.returnToCity();
            return;
        }
    }
}
