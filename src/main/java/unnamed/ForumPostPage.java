/*
 * Runs a forum screen with two tabs, a notice list and a message board, plus screens for reading a
 * notice, reading a thread floor by floor, writing a post and writing a reply. Server replies come
 * in through handlePacket, which splits '|'-terminated fields into the shared items vector or into
 * noticeFields and rebuilds the list labels. Key codes come in through setKey, and update sends
 * them to a handler chosen by owner.stateCode; onShow builds that state's widgets once per state
 * change, and paint draws it. Handlers send request codes through owner.sendString or sendInt and
 * switch the owner's state code, and the replies then refill items. Paging and floor position live
 * in fields that every handler reads and writes.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ForumPostPage extends BaseScreen {
    private GameCanvas owner;
    /**
     * Flat list of parsed fields, emptied at the start of each parse. On the list screen it holds
     * rows of 2 (notice tab) or 3 (message tab) strings back to back, so row r, column c sits at
     * columnCount*r+c. On the detail screen it holds author, time and body, plus the reply count
     * for a thread body.
     */
    private Vector items;
    /**
     * 0 is the notice tab and 1 is the message tab. It picks the request codes, the row width used
     * when indexing items, and the action menu options.
     */
    private byte tabIndex = 0;
    private int totalCount;
    /**
     * Never below 1; loadPostPage derives it from totalCount and pageSize.
     */
    private int pageCount = 1;
    /**
     * Rows per page. It matches the eight visible rows of the post list and the row-7 bottom check
     * in handleListInput.
     */
    private byte pageSize = 8;
    private int currentPage = 1;
    /**
     * The thread body counts as floor 1, so this is the reply count plus one.
     */
    private int floorCount = 0;
    private String title;
    /**
     * Floor 1 is the thread body. Floor n above 1 is requested as reply index n-1.
     */
    private int currentFloor = 1;
    /**
     * Parsed from the third column of the selected message row, and sent with every floor and
     * reply request.
     */
    private int threadId;
    /**
     * Set when a request is in flight so that the next menu build shows the connecting dialog,
     * which then clears it.
     */
    public boolean reloadPending;
    /**
     * One-shot flag set by changePage on the message tab. The next loadPostPage flips the row
     * order and then clears it.
     */
    private boolean reverseOrder;
    public Image[] icons = null;
    /**
     * Title, time and body of the open notice. They start empty, so paintNotice draws no text
     * until a 274 reply fills slot 0.
     */
    private String[] noticeFields = new String[]{"", "", ""};
    /**
     * Counts 0..11. Paint reads animOffsets[animFrame/2], so each value of the 0,1,2,3,2,1 bounce
     * lasts for two paints.
     */
    public int animFrame = 0;
    public int[] animOffsets = new int[]{0, 1, 2, 3, 2, 1};
    /**
     * Set by changePage and goToPage, which have already sent a page request, so that the next
     * showMainMenu skips its default first-page request one time.
     */
    public boolean suppressReload = false;

    public ForumPostPage(GameCanvas owner) {
        this.owner = owner;
        // The owner's assets container is this screen's widget list; handlers below reach widgets
        // by slot index.
        display = owner.assets;
        items = new Vector();
        // Two images: slot 0 and slot 1 serve as row backdrops in the paint methods.
        icons = GameUtils.loadImages("/img/ui/combodark", 2);
    }

    /**
     * -100 means no pending key. update calls this after each dispatch, so one key press is
     * handled in one update only.
     */
    public final void resetKey() {
        key = -100;
    }

    public final void setKey(int key) {
        this.key = key;
    }

    /**
     * Decodes the body as UTF-8 and skips its first six characters before parsing. Any exception
     * is printed and swallowed: a short string, a missing '|' or a non-numeric count. Whatever was
     * already changed stays changed; for example, loadPostPage empties items before it parses the
     * count.
     */
    public final void handlePacket(Packet packet) {
        try {
            String data = new String(packet.body, "UTF-8");
            switch (packet.type) {
            // Notice page: two columns per row.
            case 271:
                loadPostPage(data.substring(6), 2);
                return;
                
            // Codes 273 and 287 both carry a message page with three columns per row.
            case 273:
                loadPosts(data.substring(6));
                return;
                
            case 274:
                parseNoticeFields(data.substring(6));
                return;
                
            case 276:
                applyThreadDetail(data.substring(6));
                return;
                
            case 277:
                applyReplyDetail(data.substring(6));
                return;
                
            case 280:
                parseReplyResult(data.substring(6));
                break;
            case 287:
                loadPosts(data.substring(6));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only a first character of "1" counts. The character at index 1 is skipped, and the rest is
     * the reply count. Example: "1|5" gives floorCount 6. Any other first character leaves
     * floorCount unchanged.
     */
    public final void parseReplyResult(String data) {
        if (data.substring(0, 1).equals("1")) {
            this.floorCount = Integer.parseInt(data.substring(2)) + 1;
        }

    }

    /**
     * Fields are 0 author, 1 timestamp, 2 body. The split loop drops empty fields, so an empty
     * author would shift the others down. Fewer than three fields throws, and handlePacket catches
     * it.
     */
    public final void applyReplyDetail(String data) {
        this.items.removeAllElements();

        // Split the '|'-terminated fields
        while (data.indexOf("|") != -1) {
            if (data.indexOf("|") != 0) {
                int index = data.indexOf("|");
                this.items.addElement(data.substring(0, index));
                data = data.substring(index + 1);
            } else {
                data = data.substring(1);
            }
        }

        // The author is stored without its suffix, and the raw timestamp is replaced by its
        // formatted form, which is what paintDetail draws.
        this.items.setElementAt(GameUtils.stripSuffix((String)this.items.elementAt(0)), 0);
        this.items.setElementAt(this.formatTime((String)this.items.elementAt(1)), 1);
        UiBuilder.wrapText((String)this.items.elementAt(2), 195, false, 0);
        this.owner.dialog.resetSelection(0);
    }

    /**
     * Same layout as a reply, plus field 3, the thread's reply count. floorCount becomes that
     * count plus one: "5" gives 6 floors.
     */
    public final void applyThreadDetail(String data) {
        this.items.removeAllElements();

        // Split the '|'-terminated fields
        while (data.indexOf("|") != -1) {
            if (data.indexOf("|") != 0) {
                int index = data.indexOf("|");
                this.items.addElement(data.substring(0, index));
                data = data.substring(index + 1);
            } else {
                data = data.substring(1);
            }
        }

        this.items.setElementAt(GameUtils.stripSuffix((String)this.items.elementAt(0)), 0);
        this.items.setElementAt(this.formatTime((String)this.items.elementAt(1)), 1);
        UiBuilder.wrapText((String)this.items.elementAt(2), 195, false, 0);
        this.floorCount = Integer.parseInt((String)this.items.elementAt(3)) + 1;
        this.owner.dialog.resetSelection(0);
    }

    /**
     * An empty payload only clears items. loadPostPage cannot take it, because it expects a
     * leading count before the first '|'.
     */
    public final void loadPosts(String data) {
        if (!data.equals("")) {
            this.loadPostPage(data, 3);
        } else {
            this.items.removeAllElements();
        }

    }

    /**
     * The payload is "count|" followed by '|'-terminated fields. It sets the page count,
     * optionally flips the rows, then sets the post list labels and rebuilds the action menu for
     * the current tab.
     */
    public final void loadPostPage(String data, int columnCount) {
        this.items.removeAllElements();
        int separator = data.indexOf("|");
        this.totalCount = Integer.parseInt(data.substring(0, separator));
        // Ceiling division: 17 items with pageSize 8 give 17/8 = 2, plus 1 for the remainder, so 3
        // pages. 16 items give exactly 2.
        this.pageCount = this.totalCount % this.pageSize == 0 ? this.totalCount / this.pageSize : this.totalCount / this.pageSize + 1;
        // A total of 0 still yields one page, so the "1/1" label and the paging bounds stay valid.
        this.pageCount = this.pageCount == 0 ? 1 : this.pageCount;

        data = data.substring(separator + 1);
        // A leading '|' is consumed one character at a time, so empty fields disappear. Text after
        // the last '|' is discarded.
        while (data.indexOf("|") != -1) {
            if (data.indexOf("|") != 0) {
                int index = data.indexOf("|");
                this.items.addElement(data.substring(0, index));
                data = data.substring(index + 1);
            } else {
                data = data.substring(1);
            }
        }

        // Rows A,B,C become C,B,A with each row's columns kept in order. The flag is set only by
        // changePage, so a page fetched backwards is shown in the usual order.
        if (this.reverseOrder) {
            // Reverse the order of the rows
            String[][] rows = new String[this.items.size() / columnCount][columnCount];

            for (int row = 0; row < rows.length; ++row) {
                for (int col = 0; col < columnCount; ++col) {
                    rows[row][col] = (String)this.items.elementAt(columnCount * row + col);
                }
            }

            // source walks from the last row upward while row walks down.
            int source = rows.length - 1;

            for (int row = 0; row < rows.length; ++row) {
                for (int col = 0; col < columnCount; ++col) {
                    this.items.setElementAt(rows[source][col], columnCount * row + col);
                }

                --source;
            }

            this.reverseOrder = false;
        }

        ScrollMenu postList = (ScrollMenu)this.display.get(2);
        String[] labels = new String[this.items.size() / columnCount];

        // Notice rows show their second column, and message rows show their first. Other column
        // counts leave the label null.
        for (int row = 0; row < this.items.size() / columnCount; ++row) {
            if (columnCount == 2) {
                labels[row] = GameUtils.stripSuffix((String)this.items.elementAt(columnCount * row + 1));
            } else if (columnCount == 3) {
                labels[row] = GameUtils.stripSuffix((String)this.items.elementAt(columnCount * row));
            }
        }

        postList.setItems(labels);

        ScrollMenu scrollMenu;
        (scrollMenu = (ScrollMenu)this.display.get(1)).setItems(this.buildMenuItems(this.tabIndex));
        scrollMenu.setVisibleRows(this.buildMenuItems(this.tabIndex).length);
        this.items.size();
        this.owner.dialog.resetSelection(2);
    }

    /**
     * Fills at most three slots in order and ignores later fields. Slots with no field keep their
     * previous text. Slot 1 must then hold at least 12 characters, or formatTime throws.
     */
    public final void parseNoticeFields(String data) {
        int field = 0;

        while (data.indexOf("|") != -1 && field < this.noticeFields.length) {
            if (data.indexOf("|") != 0) {
                int index = data.indexOf("|");
                this.noticeFields[field] = data.substring(0, index);
                data = data.substring(index + 1);
                ++field;
            } else {
                data = data.substring(1);
            }
        }

        this.noticeFields[1] = this.formatTime(this.noticeFields[1]);
    }

    /**
     * Cuts fixed positions 0-4, 4-6, 6-8, 8-10 and 10-12. Example: "abcdefghijkl" becomes
     * "abcd-ef-gh ij:kl". Input shorter than 12 throws, and characters past 12 are ignored.
     */
    public final String formatTime(String timeString) {
        return new StringBuffer(String.valueOf(timeString.substring(0, 4))).append("-").append(timeString.substring(4, 6)).append("-").append(timeString.substring(6, 8)).append(" ").append(timeString.substring(8, 10)).append(":").append(timeString.substring(10, 12)).toString();
    }

    /**
     * State codes: 9 list, 121 notice, 125 thread floor, 127 new post, 129 reply. Other codes draw
     * nothing.
     */
    public final void paint(Graphics g) {
        switch (owner.stateCode) {
        case 9:
            paintFloors(g);
            return;
            case 121:
                paintNotice(g);
                return;
            case 125:
                paintDetail(g);
                return;
            case 127:
                paintPost(g);
                return;
            case 129:
                paintReply(g);
        }
    }

    /**
     * Builds widgets only while this is the current screen and stateChanged is false. Setting the
     * flag first makes the build happen once per state change, and it also lets update start
     * handling keys.
     */
    public final void onShow() {
        if (this.owner.currentScreen == this && !this.owner.stateChanged) {
            this.owner.stateChanged = true;
            switch (this.owner.stateCode) {
            case 9:
                this.showMainMenu();
                return;
                case 121:
                    this.showNoticeMenu();
                    return;
                case 125:
                    this.showDetailMenu();
                    return;
                case 127:
                    this.showPostMenu();
                    return;
                case 129:
                    this.showReplyMenu();
            }
        }
    }

    /**
     * Keys are ignored until onShow has built the widgets for the current state.
     */
    public final void update() {
        if (this.owner.stateChanged) {
            switch (owner.stateCode) {
                case 9:
                    handleListInput();
                    break;
                case 121:
                    handleBack();
                    break;
                case 125:
                    handleDetailInput();
                    break;
                case 127:
                    handleSubmitInput();
                    break;
                case 129:
                    handleReplyInput();

            }

            resetKey();
        }
    }

    /**
     * The notice view has only a header. The body is painted straight from noticeFields, and
     * handleBack handles leaving.
     */
    public final void showNoticeMenu() {
        this.display.clear();

        Label info;
        (info = this.owner.dialog.newLabel("查看公告", GameConfig.screenWidth >> 1, 13, 17, 0)).frameHeight = 0;
        this.display.add(info);
    }

    /**
     * Slot 0 is the header and slot 1 is the text input, which gets the focus. handleReplyInput
     * casts the focused widget to TextInputItem.
     */
    public final void showReplyMenu() {
        this.display.clear();

        Label header;
        (header = this.owner.dialog.newLabel("回复留言", GameConfig.screenWidth >> 1, 13, 17, 0)).frameHeight = 0;
        this.display.add(header);

        TextInputItem titleInput;
        (titleInput = new TextInputItem(this.owner, this.icons, "输入回复内容", "", 30, 19, 117, 200, 166, true, false)).setAnchor(20);
        this.display.add(titleInput);
        this.display.select(1);
    }

    /**
     * Slot 0 is the header, slot 1 the title input and slot 2 the content input. handleSubmitInput
     * reads slots 1 and 2 by index.
     */
    public final void showPostMenu() {
        this.display.clear();

        Label header;
        (header = this.owner.dialog.newLabel("发布留言", GameConfig.screenWidth >> 1, 13, 17, 0)).frameHeight = 0;
        this.display.add(header);

        TextInputItem titleInput;
        (titleInput = new TextInputItem(this.owner, this.icons, "标题", "", 7, 35, 56, 210, 20, false, true)).setAnchor(20);
        this.display.add(titleInput);

        TextInputItem contentInput;
        (contentInput = new TextInputItem(this.owner, this.icons, "内容", "", 30, 19, 144, 202, 140, true, false)).setAnchor(20);
        this.display.add(contentInput);
        this.display.select(1);
    }

    public final void paintReply(Graphics g) {
        this.owner.dialog.drawBackground(g, false);
        this.owner.dialog.drawLevelIndicators(g, 0, 1, true);
        // Two stacked frames: one behind the prompt row, one behind the input area.
        GameUtils.drawFrame(g, 11, 37, 218, 68, AnchoredWidget.borderColors, true, true);
        GameUtils.drawFrame(g, 11, 105, 218, 128, AnchoredWidget.borderColors, true, true);

        // Anchor 17 is TOP|HCENTER, so the image is centred on the screen's midline.
        g.drawImage(this.icons[1], GameConfig.screenWidth >> 1, 60, 17);
        g.setColor(5439481);
        g.drawString("输入回复内容", 45, 64, 0);
        g.drawImage(this.owner.dialog.selectorImages[1], GameConfig.screenWidth >> 1, 245, 17);
        g.drawString("每次回复最多输入30个字", GameConfig.screenWidth >> 1, 250, 17);
        this.display.drawAll(g);
    }

    public final void paintPost(Graphics g) {
        this.owner.dialog.drawBackground(g, false);
        this.owner.dialog.drawLevelIndicators(g, 0, 1, true);
        GameUtils.drawFrame(g, 11, 37, 218, 98, AnchoredWidget.borderColors, true, true);
        GameUtils.drawFrame(g, 11, 137, 218, 110, AnchoredWidget.borderColors, true, true);

        g.drawImage(this.icons[1], GameConfig.screenWidth >> 1, 57, 17);
        g.drawImage(this.icons[1], GameConfig.screenWidth >> 1, 87, 17);
        g.setColor(5439481);
        g.drawString("内容:", 50, 90, 0);
        g.drawImage(this.owner.dialog.selectorImages[1], GameConfig.screenWidth >> 1, 255, 17);
        g.setColor(5439481);
        g.drawString("每次发布最多输入30个字", GameConfig.screenWidth >> 1, 260, 17);
        this.display.drawAll(g);
    }

    /**
     * Slot 0 is the tab bar, slot 1 the action menu and slot 2 the post list. The list handlers
     * depend on this order.
     */
    public final void showMainMenu() {
        this.display.clear();
        // Because this is set true just before the check below, every list build shows the
        // connecting dialog.
        this.reloadPending = true;
        String[] tabTitles = new String[]{"官方公告", "主留言区"};
        TabBar tabBar;
        (tabBar = this.owner.dialog.newTabBar(tabTitles, 17, 10, 0)).selected = this.tabIndex;
        tabBar.badgeHeight = 0;
        this.display.add(tabBar);
        ScrollMenu menu;
        (menu = this.owner.dialog.newOptionList(this.buildMenuItems(this.tabIndex), "", 0, GameConfig.screenHeight, 36, true)).setVisibleRows(this.buildMenuItems(this.tabIndex).length);
        menu.enabled = false;
        this.display.add(menu);
        (menu = this.owner.dialog.newOptionList(new String[]{""}, "", GameConfig.screenWidth >> 1, 37, 17, false)).setVisibleRows(8);
        this.display.add(menu);
        this.display.select(2);
        if (this.reloadPending) {
            this.owner.dialog.showConnecting();
            this.reloadPending = false;
        }

        if (this.suppressReload) {
            this.suppressReload = false;
        } else {
            switch (this.tabIndex) {
            case 0:
                // Notice pages are requested by 1-based start index; "1" is the first page.
                this.owner.sendString(271, "1");
                return;
            case 1:
                // The first message page is requested with the "0|" direction prefix and value 1,
                // the same form goToPage uses with a row id.
                this.owner.sendString(273, "0|1");
            }

        }
    }
    /**
     * Slot 0 is the header and slot 1 the disabled two-option menu. The floor text is painted from
     * items.
     */
    public final void showDetailMenu() {
        this.display.clear();

        Label header;
        (header = this.owner.dialog.newLabel("详细信息", GameConfig.screenWidth >> 1, 13, 17, 0)).frameHeight = 0;
        this.display.add(header);
        String[] options = new String[]{"回复", "此人信息"};
        ScrollMenu menu;
        (menu = this.owner.dialog.newOptionList(options, "", 0, GameConfig.screenHeight, 36, true)).enabled = false;
        this.display.add(menu);
        this.display.select(0);
        if (this.reloadPending) {
            this.owner.dialog.showConnecting();
            this.reloadPending = false;
        }

    }

    /**
     * Draws the page counter at bottom centre (anchor 33 is BOTTOM|HCENTER), then the widgets,
     * then the paging arrows.
     */
    public final void paintFloors(Graphics g) {
        this.owner.dialog.drawBackground(g, false);
        this.owner.dialog.drawLevelIndicators(g, 2, 1, true);

        g.setColor(16777215);
        StringBuffer pageLabel = new StringBuffer("第");
        pageLabel.append(this.currentPage).append("/").append(this.pageCount).append("页");
        g.drawString(pageLabel.toString(), GameConfig.screenWidth >> 1, GameConfig.screenHeight, 33);

        this.display.drawAll(g);
        // This is false only when currentPage is both 1 and pageCount, so the arrows animate
        // unless there is a single page.
        if (this.currentPage != 1 || this.currentPage != this.pageCount) {
            ++this.animFrame;
            if (this.animFrame > this.animOffsets.length * 2 - 1) {
                this.animFrame = 0;
            }
        }

        if (this.currentPage != 1) {
            // The up arrow shows whenever earlier pages exist and bobs downward by the current
            // offset.
            g.drawImage(this.owner.dialog.sliderImages[2], GameConfig.screenWidth >> 1, 37 + this.animOffsets[this.animFrame / 2], 17);
        }

        if (this.currentPage != this.pageCount) {
            // The down arrow is anchored by its bottom edge and moves opposite to the up arrow by
            // subtracting the offset.
            g.drawImage(this.owner.dialog.sliderImages[3], GameConfig.screenWidth >> 1, 245 + (3 + this.owner.dialog.sliderImages[2].getHeight()) * 2 - this.animOffsets[this.animFrame / 2], 33);
        }

    }

    /**
     * Draws the floor whose fields are in items, the floor counter, the left and right arrows, and
     * the option menu last, so the menu lies on top.
     */
    public final void paintDetail(Graphics g) {
        this.owner.dialog.drawBackground(g, false);
        GameUtils.drawFrame(g, 11, 37, 218, 110, AnchoredWidget.borderColors, true, true);
        GameUtils.drawFrame(g, 11, 149, 218, 140, AnchoredWidget.borderColors, true, true);
        this.owner.dialog.drawLevelIndicators(g, 2, 1, true);
        g.drawImage(this.icons[0], GameConfig.screenWidth >> 1, 50, 17);
        g.drawImage(this.icons[1], GameConfig.screenWidth >> 1, 77, 17);
        g.drawImage(this.icons[1], GameConfig.screenWidth >> 1, 104, 17);
        // items is emptied when a thread is opened, so until the reply arrives only the frames and
        // counter are drawn.
        if (this.items.size() > 0) {
            g.setColor(5439481);
            // Floor 1 is the thread body and gets a different author prefix from the reply floors.
            if (this.currentFloor == 1) {
                g.drawString(new StringBuffer("标题：").append(this.title).toString(), GameConfig.screenWidth >> 1, 54, 17);
                g.drawString(new StringBuffer("楼主：").append((String)this.items.elementAt(0)).toString(), GameConfig.screenWidth >> 1, 80, 17);
                g.drawString((String)this.items.elementAt(1), GameConfig.screenWidth >> 1, 107, 17);
            } else {
                g.drawString(new StringBuffer("标题：").append(this.title).toString(), GameConfig.screenWidth >> 1, 54, 17);
                g.drawString(new StringBuffer("回复人：").append((String)this.items.elementAt(0)).toString(), GameConfig.screenWidth >> 1, 80, 17);
                g.drawString((String)this.items.elementAt(1), GameConfig.screenWidth >> 1, 107, 17);
            }

            // 16777215 is 0xFFFFFF, white.
            g.setColor(16777215);
            this.drawWrappedText(g, 24, 162, 195, 130, (String)this.items.elementAt(2));
        }

        g.setColor(16777215);
        g.drawString(new StringBuffer("第").append(this.currentFloor).append("/").append(this.floorCount).append("楼").toString(), GameConfig.screenWidth >> 1, GameConfig.screenHeight, 33);
        // Same bounce timing as the list arrows, paused only when the thread has a single floor.
        if (this.currentFloor != 1 || this.currentFloor != this.floorCount) {
            ++this.animFrame;
            if (this.animFrame > this.animOffsets.length * 2 - 1) {
                this.animFrame = 0;
            }
        }

        if (this.currentFloor != 1) {
            // The left arrow uses anchor 0 at x 70+offset. The right arrow uses anchor 24,
            // TOP|RIGHT, mirrored from the right edge.
            g.drawImage(this.owner.dialog.sliderImages[0], 70 + this.animOffsets[this.animFrame / 2], 294, 0);
        }

        if (this.currentFloor != this.floorCount) {
            g.drawImage(this.owner.dialog.sliderImages[1], GameConfig.screenWidth - 70 - this.animOffsets[this.animFrame / 2], 294, 24);
        }

        this.display.drawAll(g);
    }

    public final void paintNotice(Graphics g) {
        this.owner.dialog.drawBackground(g, false);
        GameUtils.drawFrame(g, 11, 37, 218, 98, AnchoredWidget.borderColors, true, true);
        GameUtils.drawFrame(g, 11, 137, 218, 140, AnchoredWidget.borderColors, true, true);
        this.owner.dialog.drawLevelIndicators(g, 2, 1, true);
        g.drawImage(this.icons[1], GameConfig.screenWidth >> 1, 60, 17);
        g.drawImage(this.icons[1], GameConfig.screenWidth >> 1, 87, 17);
        // An empty title means the notice reply has not arrived, so no text is drawn.
        if (!this.noticeFields[0].equals("")) {
            g.setColor(5439481);
            g.drawString(new StringBuffer("公告: ").append(this.noticeFields[0]).toString(), GameConfig.screenWidth >> 1, 64, 17);
            g.drawString(this.noticeFields[1], GameConfig.screenWidth >> 1, 89, 17);
            g.setColor(16777215);
            this.drawWrappedText(g, 24, 147, 190, 125, this.noticeFields[2]);
        }

        this.display.drawAll(g);
    }

    public final void drawWrappedText(Graphics g, int x, int y, int width, int height, String text) {
        String[] lines = UiBuilder.wrapText(text, width, false, 0);

        for(int line = 0; line < lines.length; ++line) {
            g.drawString(lines[line], x + 10, y + line * 20, 0);
        }

    }

    public final void handleReplyInput() {
        // -5 opens the editor for the focused text input, after switching the owner into state 4.
        if (this.key == -5) {
            AnchoredWidget widget;
            if ((widget = this.display.current()).getType() == 4) {
                TextInputItem input = (TextInputItem)widget;
                this.owner.setState(4);
                input.openEditor(0);
                return;
            }
        } else {
            if (this.owner.isRightSoftKey(this.key)) {
                // Empty text sends nothing, but the screen still returns to the floor view.
                if (!((TextInputItem)this.display.current()).getText().equals("")) {
                    StringBuffer message;
                    (message = new StringBuffer(String.valueOf(this.threadId))).append("|").append(((TextInputItem)this.display.current()).getText());
                    this.owner.sendString(280, message.toString());
                }

                this.owner.setStateCode(125);
                return;
            }

            if (this.owner.isLeftSoftKey(this.key)) {
                this.owner.setStateCode(125);
            }
        }
    }

    /**
     * Up and down move the focus between the widgets. The fire key edits the focused input. Both
     * soft keys go back to the list, and the right one sends the post first if it is complete.
     */
    public final void handleSubmitInput() {
        if (!this.owner.isUpKey(this.key) && !this.owner.isDownKey(this.key)) {
            if (this.key == -5) {
                AnchoredWidget widget;
                if ((widget = this.display.current()).getType() == 4) {
                    TextInputItem input = (TextInputItem)widget;
                    this.owner.setState(4);
                    byte editorMode = 0;
                    if (this.display.selectedIndex == 3) {
                        editorMode = 2;
                    }

                    input.openEditor(editorMode);
                    return;
                }
            } else if (this.owner.isRightSoftKey(this.key)) {
                // Only the title is trimmed. The post is sent only if the trimmed title and the
                // raw content are both non-empty.
                String postTitle = ((TextInputItem)this.display.get(1)).getText().trim();
                String content = ((TextInputItem)this.display.get(2)).getText();
                if (postTitle.length() > 0 && !content.equals("")) {
                    StringBuffer message;
                    (message = new StringBuffer(String.valueOf(postTitle))).append("|").append(content);
                    this.owner.sendString(279, message.toString());
                    this.resetToFirstPage(this.tabIndex);
                    return;
                }

                this.resetToFirstPage(this.tabIndex);
            } else {
                if (this.owner.isLeftSoftKey(this.key)) {
                    this.resetToFirstPage(this.tabIndex);
                }

            }
        } else {
            byte step = 1;
            if (this.owner.isUpKey(this.key)) {
                step = -1;
            }

            this.display.moveSelection(step);
        }
    }

    public final void handleDetailInput() {
        ScrollMenu menu;
        // Slot 1 is the two-option menu. While it is enabled, keys act on the menu; while it is
        // closed, they page between floors.
        if ((menu = (ScrollMenu)this.display.get(1)).enabled) {
            if (this.owner.isRightSoftKey(this.key)) {
                // menu.text is compared against the two option labels.
                if (menu.text.equals("回复")) {
                    this.owner.setStateCode(129);
                } else if (menu.text.equals("此人信息")) {
                    menu.enabled = false;
                    // The author field in slot 0 is normalized and sent as request 144 to look up
                    // that player.
                    String playerKey = GameUtils.normalizeKey((String)this.items.elementAt(0));
                    this.owner.sendString(144, playerKey);

                    this.owner.dialog.showConnecting();
                    this.tabIndex = 0;
                    this.currentFloor = 1;
                }
            }

            // Reached after the soft-key branch as well, but only arrow keys act here.
            if (this.owner.isUpKey(this.key) || this.owner.isDownKey(this.key)) {
                byte step = 1;
                if (this.owner.isUpKey(this.key)) {
                    step = -1;
                }

                menu.moveSelection(step);
                return;
            }

            if (this.owner.isLeftSoftKey(this.key)) {
                menu.enabled = false;
                return;
            }
        } else if (this.owner.isRightSoftKey(this.key)) {
            menu.enabled = true;
            this.display.select(1);
        } else {
            if (this.owner.isLeftSoftKey(this.key)) {
                // The left soft key leaves the thread and returns to the list at page 1.
                this.currentFloor = 1;
                this.currentPage = 1;
                this.resetToFirstPage(this.tabIndex);
                return;
            }

            if (this.owner.isLeftKey(this.key)) {
                if (this.currentFloor != 1) {
                    --this.currentFloor;
                    if (this.currentFloor == 1) {
                        // Going back to floor 1 re-fetches the thread body with request 276. Other
                        // floors are fetched as replies.
                        this.owner.sendInt(276, this.threadId);
                    } else {
                        StringBuffer request;
                        (request = new StringBuffer(String.valueOf(this.threadId))).append("|").append(this.currentFloor - 1);
                        this.owner.sendString(277, request.toString());
                    }

                    this.reloadPending = true;
                    this.owner.setStateCode(125);
                    return;
                }
            } else if (this.owner.isRightKey(this.key) && this.currentFloor != this.floorCount) {
                // Floor moves stop at floorCount, so the right key does nothing on the last floor.
                ++this.currentFloor;
                StringBuffer request;
                (request = new StringBuffer(String.valueOf(this.threadId))).append("|").append(this.currentFloor - 1);
                this.owner.sendString(277, request.toString());
                this.reloadPending = true;
                this.owner.setStateCode(125);
            }
        }

    }

    /**
     * Empties items and goes back to state 9, whose build requests the first page of the current
     * tab unless suppressReload is set.
     */
    public final void resetToFirstPage(int tab) {
        this.currentPage = 1;
        this.items.removeAllElements();
        this.owner.setStateCode(9);
    }

    public final void handleListInput() {
        TabBar tabBar = (TabBar)this.display.get(0);
        // A popup sits on top: kind 0 is dismissed with select or the right soft key, and kind 3
        // lets the left soft key leave for the city scene.
        if (this.display.hasHero) {
            OptionPopup popup;
            if ((popup = (OptionPopup)this.display.current()).kind == 0) {
                if (this.owner.isSelectKey(this.key) || this.owner.isRightSoftKey(this.key)) {
                    this.display.removeAt(this.display.selectedIndex);
                    return;
                }
            } else if (popup.kind == 3 && this.owner.isLeftSoftKey(this.key)) {
                this.tabIndex = 0;
                this.owner.cityScene.returnToCity();
            }
        } else if (this.display.selectedIndex != 1) {
            ScrollMenu postList = (ScrollMenu)this.display.get(2);
            if (this.owner.isLeftKey(this.key) || this.owner.isRightKey(this.key)) {
                byte step = 1;
                if (this.owner.isLeftKey(this.key)) {
                    step = -1;
                }

                tabBar.moveSelection(step);
                // The tab toggles whichever way is pressed; step only moves the tab bar's
                // highlight.
                this.tabIndex = (byte)(this.tabIndex == 0 ? 1 : 0);
                this.currentPage = 1;
                this.resetToFirstPage(this.tabIndex);
                this.pageSize = 8;
                return;
            }

            // Keycode 53 or fire opens the selected entry, if the list has one. Any other key
            // scrolls, pages or uses the soft keys.
            if (this.key != 53 && this.key != -5) {
                if (this.owner.isUpKey(this.key)) {
                    // At the top row, up loads the previous page if there is one. Otherwise it
                    // moves the highlight up.
                    if (postList.getSelected() != 0) {
                        postList.moveSelection(-1);
                        return;
                    }

                    if (this.currentPage != 1) {
                        this.changePage(this.tabIndex);
                        return;
                    }
                } else if (this.owner.isDownKey(this.key)) {
                    // Row 7 is the last of eight rows, so down there loads the next page unless
                    // this is the last page.
                    if (postList.getSelected() != 7) {
                        postList.moveSelection(1);
                        return;
                    }

                    if (this.currentPage != this.pageCount) {
                        this.goToPage(this.tabIndex, postList);
                        return;
                    }
                } else {
                    if (this.owner.isRightSoftKey(this.key)) {
                        ((ScrollMenu)this.display.get(1)).enabled = true;
                        this.display.select(1);
                        return;
                    }

                    if (this.owner.isLeftSoftKey(this.key)) {
                        this.tabIndex = 0;
                        this.owner.cityScene.returnToCity();
                    }
                }
            } else if (postList.getCount() > 0 && this.tabIndex == 0) {
                // A notice row is opened by its first column, while its label comes from the
                // second.
                this.owner.sendString(274, (String)this.items.elementAt(2 * postList.getSelected()));
                this.owner.setStateCode(121);
            } else if (postList.getCount() > 0 && this.tabIndex == 1) {
                // A message row holds the title in column 0 and the thread id in column 2; the id
                // is both stored and sent.
                this.title = (String)this.items.elementAt(3 * postList.getSelected());
                this.threadId = Integer.parseInt((String)this.items.elementAt(3 * postList.getSelected() + 2));
                this.owner.sendString(276, (String)this.items.elementAt(3 * postList.getSelected() + 2));
                // Cleared so that the detail screen draws nothing from the list while request 276
                // is pending.
                this.items.removeAllElements();
                this.reloadPending = true;
                this.owner.setStateCode(125);
            }
        } else {
            // Focus is on the action menu: arrows move within it, the right soft key runs the
            // chosen option, and the left soft key closes it.
            ScrollMenu actionMenu = (ScrollMenu)this.display.get(1);
            if (this.owner.isUpKey(this.key) || this.owner.isDownKey(this.key)) {
                byte step = 1;
                if (this.owner.isUpKey(this.key)) {
                    step = -1;
                }

                actionMenu.moveSelection(step);
                return;
            }

            if (this.owner.isRightSoftKey(this.key)) {
                this.handleMenuChoice(actionMenu, this.tabIndex);
                return;
            }

            if (this.owner.isLeftSoftKey(this.key)) {
                actionMenu.enabled = false;
                this.display.select(2);
            }
        }

    }

    /**
     * Notice tab: currentPage 3 with pageSize 8 requests start index (3-2)*8+1 = 9, the first item
     * of page 2.
     */
    public final void changePage(byte tab) {
        switch (tab) {
        case 0:
            this.owner.sendString(271, Integer.toString((this.currentPage - 2) * this.pageSize + 1));
            break;
        case 1:
            this.reverseOrder = true;
            // The message tab uses the id column of the first row with prefix "1|", and sets
            // reverseOrder so the returned rows are flipped.
            this.owner.sendString(273, new StringBuffer("1|").append((String)this.items.elementAt(2)).toString());
        }

        // Suppresses the default first-page request during the rebuild, then moves the counter
        // back one page.
        this.suppressReload = true;
        this.owner.setStateCode(9);
        --this.currentPage;
    }

    public final void goToPage(byte tab, ScrollMenu menu) {
        switch (tab) {
        case 0:
            // Notice tab: page 1 with pageSize 8 requests start index 1*8+1 = 9.
            this.owner.sendString(271, Integer.toString(this.currentPage * this.pageSize + 1));
            break;
        case 1:
            // Uses the id column of the last row: with 8 rows that is index 3*7+2 = 23.
            this.owner.sendString(273, new StringBuffer("0|").append((String)this.items.elementAt(3 * (menu.getCount() - 1) + 2)).toString());
        }

        this.suppressReload = true;
        this.owner.setStateCode(9);
        ++this.currentPage;
    }

    /**
     * Runs the selected action-menu option for the tab. Viewing with an empty list just closes the
     * menu and gives focus back to the list.
     */
    public final void handleMenuChoice(ScrollMenu menu, byte tab) {
        ScrollMenu postList = (ScrollMenu)this.display.get(2);
        switch (tab) {
        case 0:
            // Same request as the fire key on a notice row.
            if (menu.text.equals("查看公告")) {
                if (postList.getCount() > 0) {
                    this.owner.sendString(274, (String)this.items.elementAt(2 * postList.getSelected()));
                    this.owner.setStateCode(121);

                } else {
                    menu.enabled = false;
                    this.display.select(2);
                }
            }
            break;
        case 1:
            if (menu.text.equals("查看留言")) {
                if (postList.getCount() > 0) {
                    this.title = (String)this.items.elementAt(3 * postList.getSelected());
                    this.threadId = Integer.parseInt((String)this.items.elementAt(3 * postList.getSelected() + 2));
                    this.owner.sendString(276, (String)this.items.elementAt(3 * postList.getSelected() + 2));
                    this.items.removeAllElements();
                    this.reloadPending = true;
                    this.owner.setStateCode(125);
                } else {
                    menu.enabled = false;
                    this.display.select(2);
                }
            } else if (menu.text.equals("发布留言")) {
                // "发布留言" opens the new-post screen without a request.
                this.owner.setStateCode(127);
            }
        }

    }

    public final void handleBack() {
        // Only the left soft key leaves the notice view, resetting to the notice tab's first page.
        if (this.owner.isLeftSoftKey(this.key)) {
            this.tabIndex = 0;
            this.resetToFirstPage(this.tabIndex);
        }

    }

    /**
     * Options follow the tabIndex field: tab 0 gets one option, tab 1 gets two, and any other
     * value gets an empty array.
     */
    private String[] buildMenuItems(byte tab) {
        Vector options = new Vector();
        if (this.tabIndex == 0) {
            options.addElement("查看公告");
        } else if (this.tabIndex == 1) {
            options.addElement("查看留言");
            options.addElement("发布留言");
        }

        String[] result = new String[options.size()];

        for(int index = 0; index < result.length; ++index) {
            result[index] = (String)options.elementAt(index);
        }

        return result;
    }
}
