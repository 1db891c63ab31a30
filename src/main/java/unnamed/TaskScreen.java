/*
 * Drives the task screen in two states: 110 lists the player's accepted tasks from guildMembers,
 * and 111 shows one task's details. It also carries the server exchange for loading, activating
 * and abandoning tasks. onShow builds a state's layout once and sets game.stateChanged; after
 * that, paint draws and update routes keys to handleListKey or handleDetailKey. Two task
 * references are shared: task is the one being viewed, and player.mount is the one that is active.
 * Activation is a chain of requests in which each reply in handlePacket sends the next: 350, then
 * 344, optionally 345 and 346, then 32 and 353, ending in cityScene.enterBattle.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TaskScreen extends BaseScreen {

    private PlayerData player;
    /**
     * When true, leaving the screen calls cityScene.returnToCity and packet 24 is passed on to the
     * city scene; when false, leaving restarts the battle through fightScreen.
     */
    public boolean autoMode;

    /**
     * Task shown in the detail view and filled by the 342 and 329 replies; it becomes player.mount
     * only when activation starts.
     */
    private UnitState task;
    /**
     * scroll[0] is the detail view's vertical offset, zero or negative, and scroll[1] is the value
     * drawQuestInfo returned on the last paint, used as the scroll limit.
     */
    private int[] scroll;

    /**
     * Takes the player from game.mainScreen, so mainScreen must exist before this screen is built.
     */
    public TaskScreen(GameCanvas game) {
        this.autoMode = true;
        this.scroll = new int[2];
        this.game = game;
        this.display = this.game.assets;
        this.player = this.game.mainScreen.player;
    }

    /**
     * Splits on '|' and fills title, level, description and turn in place; description and turn
     * are kept only when the text has a fourth or fifth field. The returned value is the task's
     * existing id, not a parsed one. Fewer than three fields throw an index exception, which
     * handlePacket catches.
     */
    public static final int parseTaskInfo(UnitState task, String text) {
        String[] parts = UiBuilder.splitString(text, '|');
        task.title = parts[0];
        task.level = UiBuilder.parseIntSafe(parts[1]);
        UiBuilder.parseIntSafe(parts[2]);
        if (parts.length > 3)
            task.description = parts[3];
        if (parts.length > 4)
            task.turn = UiBuilder.parseIntSafe(parts[4]);

        return task.id;
    }

    /**
     * Each group of four '|' fields becomes one row of options, replacing any earlier rows; for
     * example, eight fields give two rows.
     */
    public static final int parseTaskRows(UnitState task, String text) {
        String[] parts = UiBuilder.splitString(text, '|');
        task.options = null;
        task.options = new String[parts.length / 4][4];
        for (int i = 0; i < parts.length; i += 4) {
            task.options[i / 4] = new String[4];
            task.options[i / 4][0] = parts[i];
            task.options[i / 4][1] = parts[i + 1];
            task.options[i / 4][2] = parts[i + 2];
            task.options[i / 4][3] = parts[i + 3];
        }

        return task.id;
    }

    /**
     * The first three fields are rewardCopper, rewardExp and rewardMerit. After them come groups of five: type,
     * stackSize, value, iconId, label. Value sits before iconId in the text. Example: 13 fields give
     * (13 - 3) / 5 = 2 items.
     */
    public static final int parseTaskStages(UnitState task, String text) {
        String[] parts = UiBuilder.splitString(text, '|');
        task.rewardCopper = UiBuilder.parseIntSafe(parts[0]);
        task.rewardExp = UiBuilder.parseIntSafe(parts[1]);
        task.rewardMerit = UiBuilder.parseIntSafe(parts[2]);
        ItemTemplate[] items = new ItemTemplate[(parts.length - 3) / 5];
        int itemIndex = 0;
        for (int i = 3; i < parts.length; i += 5) {
            items[itemIndex] = new ItemTemplate();
            items[itemIndex].type = UiBuilder.parseIntSafe(parts[i]);
            items[itemIndex].stackSize = UiBuilder.parseIntSafe(parts[i + 1]);
            items[itemIndex].iconId = UiBuilder.parseIntSafe(parts[i + 3]);
            items[itemIndex].value = UiBuilder.parseIntSafe(parts[i + 2]);
            items[itemIndex].label = parts[i + 4];
            itemIndex++;
        }

        // Items are stored with whatever labels the text held; empty labels are filled later by
        // 329 replies.
        task.items = items;
        return task.id;
    }

    /**
     * With a task already active, the list is skipped and state 111 opens that task. Otherwise the
     * list rows follow guildMembers order, so taskList.selected can index guildMembers directly in
     * handleListKey and in the 352 reply.
     */
    private void showTaskList() {
        if (this.player.mount != null) {
            this.task = this.player.mount;
            this.game.setStateCode(111);
            return;
        }
        this.game.dialog.loadLayout(110);
        // Widget 0 is the task list and widget 1 holds the two action buttons, whose index
        // handleListKey matches: 0 opens the detail view and 1 abandons.
        ScrollMenu taskList = (ScrollMenu) this.display.get(0);
        ScrollMenu actionBtns = (ScrollMenu) this.display.get(1);
        String[] actionLabels = { "\u67e5  \u770b", "\u653e  \u5f03" };
        actionBtns.setItems(actionLabels);
        actionBtns.centerVertically(GameConfig.screenHeight);
        taskList.setVisibleRows(8);
        String[] taskNames = new String[this.player.guildMembers.size()];
        for (int i = 0; i < this.player.guildMembers.size(); i++) {
            UnitState guildMember = (UnitState) this.player.guildMembers.elementAt(i);
            taskNames[i] = guildMember.title;
        }

        taskList.setItems(taskNames);
        this.display.select(0);
    }

    /**
     * Builds the detail layout around this.task; the text widget is filled again when the 342
     * reply arrives.
     */
    private void showTaskDetail() {
        this.game.dialog.loadLayout(111);
        TypewriterText taskDesc = (TypewriterText) this.display.get(0);
        taskDesc.width = 166;
        taskDesc.setAnchor(20);
        taskDesc.visible2 = false;
        taskDesc.enabled = false;
        taskDesc.setText(this.task.description);
        // Showing all lines on one page leaves scrolling to scroll[0], which paint passes to
        // drawQuestInfo.
        taskDesc.setLinesPerPage(taskDesc.totalLines);
        this.display.select(0);
        if (task.goal[0] == -1) {
            // details not loaded yet: request them from the server
            game.sendInt(342, task.id);
            game.dialog.showConnecting();
        }
    }

    /**
     * The body is read as UTF-8, and the cases that parse it skip its first six characters. Any
     * exception, such as a reply with too few fields, is printed and the rest of that packet is
     * ignored.
     */
    public final void handlePacket(Packet packet) {
        try {
            String data = new String(packet.body, "UTF-8");

            String[] parts;
            switch (packet.type) {
                case 32:
                    GameUtils.logMessage("\u63a5\u53d7\u4efb\u52a1,\u8bf7\u6c42\u4e8b\u4ef6\u4fe1\u606f\u4e2d");
                    // Reply to 32 "2|id": stores the split messages on the active task and asks
                    // for its global events with 353.
                    this.player.mount.messages = UiBuilder.splitString(data.substring(6), '|');
                    game.sendInt(353, this.player.mount.id);
                    return;

                case 353:
                    // Last link of the activation chain: the events are stored, globalEventsLoaded
                    // is reset to false and the battle starts.
                    this.player.mount.globalEvents = data.substring(6);
                    this.player.mount.globalEventsLoaded = false;
                    game.cityScene.enterBattle();
                    return;

                case 24:
                    // Forwarded only in autoMode; otherwise packet 24 is dropped here.
                    if (this.autoMode)
                        this.game.cityScene.handlePacket(packet);
                    return;

                case 342:
                    // The reply has three ';' sections, parsed in order as info, option rows and
                    // stages.
                    parts = UiBuilder.splitString(data.substring(6), ';');
                    game.dialog.resetSelection(0);
                    parseTaskInfo(this.task, parts[0]);
                    parseTaskRows(this.task, parts[1]);
                    parseTaskStages(this.task, parts[2]);
                    // Only the first item with an empty label is requested; each 329 reply
                    // requests the next one.
                    if (task.items != null) {
                        for (int i = 0; i < task.items.length; i++) {
                            if (task.items[i].label.length() == 0) {
                                game.sendInt(329, this.task.items[i].type);
                                break;
                            }
                        }
                    }

                    // The description arrives only now, so the text widget is refilled and put on
                    // a single page.
                    TypewriterText detailText = (TypewriterText) this.display.get(0);
                    detailText.setText(task.description);
                    detailText.setLinesPerPage(detailText.totalLines);
                    break;

                // Reply fields: 1 is type, 2 is label, 5 is value and 10 is iconId. Every item of
                // that type is updated. The chain stops once no label is empty.
                case 329:
                    // Example: items of types 7, 7 and 9 with empty labels ask for 7 first; its
                    // reply fills both 7s, and the loop below then asks for 9.
                    String[] _parts = UiBuilder.splitString(data.substring(6), '|');
                    for (int i = 0; i < task.items.length; i++) {
                        if (task.items[i].type == UiBuilder.parseIntSafe(_parts[1])) {
                            task.items[i].label = _parts[2];
                            task.items[i].iconId = UiBuilder.parseIntSafe(_parts[10]);
                            task.items[i].value = UiBuilder.parseIntSafe(_parts[5]);
                        }
                    }

                    for (int i = 0; i < task.items.length; i++) {
                        if (task.items[i].label.length() == 0) {
                            game.sendInt(329, task.items[i].type);
                            break;
                        }
                    }
                    break;

                // Parts 0 and 1 go into goal. When goal[0] is 4, part 2 is the targetName.
                // Otherwise parts 1 and 2 become the status counters. A fourth part overrides the
                // targetName.
                case 344:
                    parts = UiBuilder.splitString(data.substring(6), '|');
                    if (parts.length >= 2) {
                        this.player.mount.goal[0] = UiBuilder.parseIntSafe(parts[0]);
                        this.player.mount.goal[1] = UiBuilder.parseIntSafe(parts[1]);
                    }
                    if (parts.length >= 3) {
                        if (this.player.mount.goal[0] == 4) {
                            this.player.mount.targetName = parts[2];
                        } else {
                            this.player.mount.statusCounters[0] = UiBuilder.parseIntSafe(parts[1]);
                            this.player.mount.statusCounters[1] = UiBuilder.parseIntSafe(parts[2]);
                        }
                    }
                    if (parts.length == 4)
                        this.player.mount.targetName = parts[3];
                    // A taskType of 0 routes through 345 and then 346 before the final 32 "2|id".
                    // Otherwise 32 is sent at once.
                    if (this.player.mount.taskType == 0)
                        game.sendInt(345, this.player.mount.id);
                    else
                        game.sendString(32, new StringBuffer("2|").append(this.player.mount.id).toString());
                    return;
                case 345:
                    GameUtils.logMessage(new StringBuffer("\u4efb\u52a1").append(this.player.mount.id).append("\u67e5\u8be2\u6b21\u8981\u4efb\u52a1").toString());
                    parts = UiBuilder.splitString(data.substring(6), '|');
                    game.sendInt(346, this.player.mount.id);
                    break;

                case 346:
                    parts = UiBuilder.splitString(data.substring(6), '|');
                    game.sendString(32, new StringBuffer("2|").append(this.player.mount.id).toString());
                    return;

                case 350:
                    // Reply to the 350 activation request; cityScene.saveReturnPoint runs on both
                    // the success and the refusal path.
                    game.cityScene.saveReturnPoint();
                    parts = UiBuilder.splitString(data.substring(6), '|');
                    // From the list view this switches to the detail view of this.task; in the
                    // detail view only the selection is reset.
                    if (game.stateCode == 111)
                        game.dialog.resetSelection(0);
                    else if (game.stateCode == 110) {
                        game.stateCode = 111;
                        showTaskDetail();
                    }
                    // A first field of "0" is a refusal. The second field picks one of three
                    // reason texts, and any other value leaves the reason empty. Then 352 is sent
                    // for the task, and player.mount, which was set before 350 was sent, is
                    // cleared.
                    if (parts[0].equals("0")) {
                        String msg = "";
                        if (parts[1].equals("1"))
                            msg = "\u4ee4\u724c\u4e0d\u591f";
                        else if (parts[1].equals("2"))
                            msg = "\u8d39\u7528\u4e0d\u591f";
                        else if (parts[1].equals("3"))
                            msg = "\u7b49\u7ea7\u4e0d\u591f";
                        game.dialog.showMessage(new StringBuffer("\u65e0\u6cd5\u8fdb\u5165\u6218\u573a,").append(msg).toString(), true);

                        this.game.sendString(352, String.valueOf(this.task.id));
                        this.player.mount = null;
                        return;
                    }

                    GameUtils.logMessage("\u63a5\u53d7\u4efb\u52a1,\u8bf7\u6c42\u4e3b\u8981\u4efb\u52a1");
                    // On success the second field becomes player.energy, the start time is
                    // recorded, and 344 starts the goal request that continues the chain.
                    this.player.mount = this.task;
                    this.player.mount.startTime = game.now();
                    this.player.energy = UiBuilder.parseIntSafe(parts[1]);
                    this.game.dialog.showConnecting();
                    this.game.inventoryScreen.waitingBag = true;
                    this.game.sendInt(344, this.player.mount.id);
                    return;

                case 352:
                    // Reply to 352: the active task and the city's current quest are cleared and
                    // every NPC in the city map is deactivated.
                    this.player.mount = null;
                    this.game.cityScene.currentQuest.reset();
                    for (int i = 0; i < this.game.cityScene.cityMap.npcs.size(); i++) {
                        Behavior behavior = (Behavior) this.game.cityScene.cityMap.npcs.elementAt(i);
                        behavior.active = false;
                    }
                    // In the detail view the viewed task is removed by identity; in the list view
                    // the selected row's index is removed and the list is rebuilt.
                    if (this.game.stateCode == 111) {
                        this.player.guildMembers.removeElement(this.task);
                        if (this.autoMode) {
                            this.game.cityScene.returnToCity();
                            game.sendString(24, new StringBuffer("1|").append(this.player.mapIndex).append("|").append(this.player.roomIndex).toString());
                        } else {
                            // Outside autoMode the player is sent back to the position saved in
                            // returnPoint, and packet 41 reports map, room, x, y and current HP.
                            this.game.fightScreen.resetState();
                            this.game.dialog.showConnecting();
                            // returnPoint[0..3] hold map, room, x and y, saved when the
                            // task was activated.
                            this.player.mapIndex = this.player.returnPoint[0];
                            this.player.roomIndex = this.player.returnPoint[1];
                            this.player.anchorX = this.player.returnPoint[2];
                            this.player.anchorY = this.player.returnPoint[3];
                            game.cityScene.travelTo(this.player.mapIndex, this.player.roomIndex, true);
                            game.sendString(41, new StringBuffer("1|").append(this.player.mapIndex).append("|").append(this.player.roomIndex).append("|").append(this.player.anchorX).append("|")
                                    .append(this.player.anchorY).append("|").append(this.player.currentHp).toString());
                        }
                        game.sendString(341, "");
                    } else if (this.game.stateCode == 110) {
                        ScrollMenu taskList = (ScrollMenu) this.display.get(0);
                        this.player.guildMembers.removeElementAt(taskList.selected);
                        showTaskList();

                        if (this.autoMode) {
                            this.game.sendString(24, new StringBuffer("1|").append(this.player.mapIndex).append("|").append(this.player.roomIndex).toString());
                        }
                    }
                    this.task = null;
                    // Shown last: the list rebuilt above, or the city it returns to, clears the display.
                    this.game.dialog.showMessage("\u5df2\u7ecf\u653e\u5f03\u4e86\u4efb\u52a1", true);
                    return;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void paint(Graphics g) {
        // Draws nothing until onShow has set stateChanged.
        if (!this.game.stateChanged)
            return;
        switch (this.game.stateCode) {
        case 110:
            this.game.dialog.drawBackground(g, false);
            this.game.dialog.drawLevelIndicators(g, 2, 1, false);
            this.display.drawAll(g);
            break;

        case 111:
            this.game.dialog.drawBackground(g, false);
            // The returned value is stored in scroll[1], so handleDetailKey limits scrolling by
            // the most recently drawn content.
            this.scroll[1] = this.game.cityScene.drawQuestInfo(g, this.task, (TypewriterText) this.display.get(0), 11, 10, this.scroll[0],
                    GameConfig.screenHeight - 40);
            this.game.dialog.drawLevelIndicators(g, this.player.mount == null ? 10 : 4, 1, false);
            this.display.drawAll(g);
            break;

        }
    }

    public final void onShow() {
        // Builds the current state's layout only once: stateChanged is set first, so later calls
        // do nothing until it is false again.
        if ((this.game.currentScreen == this) && (!this.game.stateChanged)) {
            this.game.stateChanged = true;

            switch (this.game.stateCode) {
            case 110:
                showTaskList();
                break;

            case 111:
                showTaskDetail();
                break;
            }

        }
    }

    private void handleListKey() {
        ScrollMenu taskList = (ScrollMenu) this.display.get(0);
        ScrollMenu actionBtns = (ScrollMenu) this.display.get(1);
        byte action;
        // Keys consumed by dialog.handleSelectKey end handling here without resetKey.
        if ((action = this.game.dialog.handleSelectKey(0, this.key)) != -1)
            return;
        this.game.dialog.handleKeyPress(this.key);
        if (this.game.isSelectKey(this.key)) {
            if (actionBtns.enabled) {
                // taskList.selected indexes guildMembers because showTaskList built the rows in
                // that order.
                this.task = (UnitState) this.player.guildMembers.elementAt(taskList.selected);
                switch (actionBtns.selected) {
                case 0:
                    this.game.setStateCode(111);
                    break;

                case 1:
                    GameUtils.logMessage(new StringBuffer("\u653e\u5f03\u4efb\u52a1:").append(this.task.id).toString());
                    this.game.sendString(352, String.valueOf(this.task.id));
                    this.game.dialog.showConnecting();
                    break;
                }
            } else if (taskList.getCount() > 0) {
                this.game.dialog.toggleCheck(1);
            }
        } else if ((this.key == -7) || (this.key == 57)) {
            if (actionBtns.enabled) {
                actionBtns.enabled = false;
                this.display.select(0);
            } else if (this.autoMode) {
                this.game.cityScene.returnToCity();
            } else
                this.game.fightScreen.restartBattle();
        }
        resetKey();
    }

    private void handleDetailKey() {
        byte action;
        // A dialog action of 2 activates this.task like the free path below: mount is set, the
        // current map, room, x and y go into returnPoint for the 352 reply to restore, and 350 is
        // sent.
        if ((action = this.game.dialog.handleSelectKey(0, this.key)) != -1) {
            if (action == 2) {
                GameUtils.logMessage(new StringBuffer("\u6fc0\u6d3b\u4efb\u52a1:").append(this.task.id).toString());
                this.player.mount = this.task;
                this.player.returnPoint[0] = this.player.mapIndex;
                this.player.returnPoint[1] = this.player.roomIndex;
                this.player.returnPoint[2] = this.player.anchorX;
                this.player.returnPoint[3] = this.player.anchorY;
                this.game.sendString(350, String.valueOf(this.task.id));
                this.game.dialog.showConnecting();
            }
            return;
        }
        if (this.game.isDownKey(this.key)) {
            // Each press moves 5 units and returns before resetKey. Example: with scroll[1] at
            // 400, scroll[0] can fall to -150, since -400 + 250 = -150, and going up stops at 0.
            if ((this.scroll[1] > 0) && (this.scroll[0] > -this.scroll[1] + 250)) {
                this.scroll[0] -= 5;
                return;
            }

        } else if (this.game.isUpKey(this.key)) {
            if ((this.scroll[1] > 0) && (this.scroll[0] < 0)) {
                this.scroll[0] += 5;

                return;
            }

        } else if (this.game.isSelectKey(this.key)) {
            // With no active task, select starts this.task, but only in autoMode; a task with turn
            // above 0 first checks energy against that cost.
            if (this.player.mount == null) {
                if (!this.autoMode) {
                    this.game.dialog.showMessage("\u8bf7\u4ece\u57ce\u5e02\u5185\u5f00\u59cb\u6b64\u4efb\u52a1", true);
                } else if (this.task.turn > 0) {
                    // Example: turn 50 with energy 30 shows the shortfall message; energy 80 shows
                    // the cost message and sends nothing here.
                    if (this.player.energy < this.task.turn) {
                        this.game.dialog.showMessage(new StringBuffer("\u8fdb\u5165\u6b64\u4efb\u52a1\u9700\u8981\u82b1\u8d39").append(this.task.turn).append("\u94dc\u5e01,\u76ee\u524d\u91d1\u94b1\u4e0d\u8db3").toString(), true);
                    } else {
                        String msg = new StringBuffer("\u8fdb\u5165\u6b64\u4efb\u52a1\u9700\u8981\u82b1\u8d39").append(this.task.turn).append("\u94dc\u5e01,").toString();
                        this.game.dialog.showMessage(new StringBuffer(String.valueOf(msg)).append("\u662f\u5426\u8981\u7acb\u5373\u5f00\u59cb\u6b64\u4efb\u52a1?").toString(), false);
                    }

                } else {
                    GameUtils.logMessage(new StringBuffer("\u6fc0\u6d3b\u4efb\u52a1:").append(this.task.id).toString());
                    this.player.mount = this.task;
                    this.player.returnPoint[0] = this.player.mapIndex;
                    this.player.returnPoint[1] = this.player.roomIndex;
                    this.player.returnPoint[2] = this.player.anchorX;
                    this.player.returnPoint[3] = this.player.anchorY;
                    this.game.sendString(350, String.valueOf(this.task.id));
                    this.game.dialog.showConnecting();
                }
            } else {
                GameUtils.logMessage(new StringBuffer("\u653e\u5f03\u4efb\u52a1:").append(this.task.id).toString());
                this.game.sendString(352, String.valueOf(this.task.id));
                this.game.dialog.showConnecting();
            }
            resetKey();
            return;
        } else if ((this.key == -7) || (this.key == 57)) {
            if (this.player.mount == null) {
                this.game.setStateCode(110);
            } else if (this.autoMode) {
                this.game.cityScene.returnToCity();
            } else {
                this.game.fightScreen.restartBattle();
            }
            resetKey();
        }
    }

    public final void update() {
        // Keys are handled only after onShow has run for the state.
        if (!this.game.stateChanged)
            return;
        switch (this.game.stateCode) {
        case 110:
            handleListKey();
            break;

        case 111:
            handleDetailKey();
            break;
        }
    }
}
