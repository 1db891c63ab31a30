/*
 * Runs the team panel, state 106, which lists the player and their teammates with a role column
 * and a pop-up action menu. onShow fills the member list once and sets stateChanged; after that,
 * paint draws the framed panel and update passes keys to handleTeamKey. showTeamMenu builds the
 * menu from rankIndex and from whether the player leads the team. Each chosen entry is mapped back
 * to its menuLabels index to send a request or switch state. handlePacket is empty, so no packet
 * is handled here.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TeamScreen extends BaseScreen {

    private PlayerData player;
    /**
     * Indices 0 to 7 are the case numbers in handleTeamKey, which looks an entry up by its text,
     * so the order and wording must stay in step with those cases.
     */
    private String[] menuLabels = { "\u67e5\u770b\u8d44\u6599", "\u52a0\u4e3a\u597d\u53cb", "\u53d1\u9001\u79c1\u804a", "\u9000\u51fa\u961f\u4f0d", "\u7ec4\u961f\u804a\u5929", "\u9080\u8bf7\u5165\u961f", "\u8e22\u51fa\u961f\u4f0d", "\u89e3\u6563\u961f\u4f0d" };
    /**
     * Chooses where back leaves to: the city when true, a restarted battle when false.
     */
    public boolean autoMode = true;

    public TeamScreen(GameCanvas game) {
        this.game = game;
        this.display = this.game.assets;
        this.player = this.game.mainScreen.player;
    }

    public final void handlePacket(Packet packet) {
    }

    public final void paint(Graphics g) {
        if (this.game.currentScreen == this) {
            if (!this.game.stateChanged)
                return;
            switch (this.game.stateCode) {
            case 106:
                drawTeamPanel(g);
                break;
            }
        }
    }

    /**
     * Unlike paint and update, this acts only while stateChanged is false and sets it after the
     * list is built, so the layout loads once.
     */
    public final void onShow() {
        if (this.game.currentScreen == this) {
            if (!this.game.stateChanged)
                switch (this.game.stateCode) {
                case 106:
                    showTeamInfo();
                    this.game.stateChanged = true;
                    break;
                }
        }
    }

    public final void update() {
        if (this.game.currentScreen == this) {
            if (!this.game.stateChanged)
                return;
            switch (this.game.stateCode) {
            case 106:
                handleTeamKey();
                break;
            }
        }
    }

    /**
     * isOwnRow is true when the selected row is the player's own. Personal actions are left out for
     * that row. With rankIndex 0, only the invite entry is offered.
     */
    private void showTeamMenu(boolean isOwnRow) {
        Vector options = new Vector();

        if (this.player.rankIndex == 0) {
            options.addElement(this.menuLabels[5]);
        } else {
            if (!isOwnRow) {
                options.addElement(this.menuLabels[0]);
                options.addElement(this.menuLabels[1]);
                options.addElement(this.menuLabels[2]);
            }

            options.addElement(this.menuLabels[4]);

            // Example: the leader on another member's row gets seven entries (0, 1, 2, 4, 5, 6,
            // 7); a non-leader on their own row gets just 4 and 3.
            if (this.player.teamLeader.equals(this.player.name)) {
                options.addElement(this.menuLabels[5]);
                if (!isOwnRow) {
                    options.addElement(this.menuLabels[6]);
                }
                options.addElement(this.menuLabels[7]);
            } else {
                options.addElement(this.menuLabels[3]);
            }
        }

        // Widget 2 is the menu that handleTeamKey reads.
        String[] tmp = UiBuilder.vectorToStrings(options, 0, true);
        this.game.dialog.setItemsAt(2, tmp);
    }

    private void showTeamInfo() {
        this.game.dialog.loadLayout(this.game.stateCode);
        ScrollMenu memberList = (ScrollMenu) this.display.get(0);
        memberList.visible3 = false;
        memberList.setVisibleRows(3);
        memberList.title = new String[] { "\u6635\u79f0", "\u8eab\u4efd" };

        // With rankIndex 0 no rows are set. Row 0 is always the player, followed by teamMembers in
        // order, so two teammates give three rows; the role column compares each name with
        // teamLeader.
        if (this.player.rankIndex != 0) {
            String[][] memberData = new String[this.player.teamMembers.size() + 1][2];
            memberData[0][0] = this.player.name;
            memberData[0][1] = this.player.teamLeader.equals(this.player.name) ? "\u961f\u957f" : "\u961f\u5458";

            for (int i = 0; i < this.player.teamMembers.size(); i++) {
                DragSprite member = (DragSprite) this.player.teamMembers.elementAt(i);
                memberData[i + 1][0] = member.name;
                memberData[i + 1][1] = this.player.teamLeader.equals(member.name) ? "\u961f\u957f" : "\u961f\u5458";
            }
            memberList.setRows(memberData);
        }

        memberList.setColumnOffsets(new int[] { 30, 140 });
        TypewriterText info = (TypewriterText) this.display.get(1);
        info.setLinesPerPage(4);
        info.setWidth(GameConfig.screenWidth - 45);
        this.game.dialog.setTextAt(1, "\u5f53\u524d\u7248\u672c\u53ea\u652f\u63013\u4eba\u7ec4\u961f");
        this.display.select(0);
    }

    /**
     * Scans the vector in order and returns true at the first member whose name equals the given
     * one; an empty vector gives false.
     */
    public static final boolean containsMember(Vector team, String name) {
        for (int i = 0; i < team.size(); i++) {
            DragSprite member = (DragSprite) team.elementAt(i);
            if (member.name.equals(name))
                return true;
        }
        return false;
    }

    private void handleTeamKey() {
        ScrollMenu teamList = (ScrollMenu) this.display.get(0);
        ScrollMenu menu = (ScrollMenu) this.display.get(2);

        byte action;
        if ((action = this.game.dialog.handleSelectKey(0, this.key)) != -1)
            return;
        // The dialog may replace the key, and the replaced value is what the checks below see.
        this.key = this.game.dialog.handleKeyPress(this.key);

        if (this.game.isSelectKey(this.key)) {
            if (menu.enabled) {
                // The menu text is turned back into its menuLabels index, so the case numbers
                // follow that array rather than the entry's position in the menu.
                switch (GameUtils.indexOf(menu.text, this.menuLabels)) {
                case 0:
                    this.game.dialog.showConnecting();
                    this.game.sendString(144, GameUtils.normalizeKey(teamList.text));
                    break;

                case 1:
                    this.game.sendString(312, GameUtils.normalizeKey(teamList.text));
                    break;

                case 2:
                    this.game.chatScreen.targetName = teamList.text;
                    this.game.setStateCode(41);
                    break;

                case 3:
                    this.game.sendString(215, "");
                    break;

                case 4:
                    this.game.lastState = 2;
                    this.game.setStateCode(40);

                    ActionItem item = new ActionItem(this.game, "\u5185\u5bb9", "", 30, true, 3);

                    this.game.setState(4);
                    item.openDialog(0);
                    break;

                case 5:
                    // Two teammates plus the player already fill the team, so the invite shows a
                    // message instead; otherwise the social screen opens at menu index 1.
                    if (this.player.teamMembers.size() >= 2) {
                        this.game.dialog.showMessage("\u961f\u4e2d\u6700\u591a\u80fd\u67093\u4eba", true);
                    } else {
                        this.game.setStateCode(12);
                        this.game.socialScreen.menuIndex = 1;
                    }
                    break;

                case 6:
                    this.game.sendString(216, GameUtils.normalizeKey(teamList.text));
                    break;

                case 7:
                    this.game.sendString(217, "");
                    break;
                }
            } else {
                // The menu is built for the highlighted row, with isOwnRow true when its first
                // column holds the player's name.
                showTeamMenu(teamList.getCell(teamList.getSelected(), 0).equals(this.player.name));
                this.game.dialog.toggleCheck(2);
            }
        } else if (this.key == -7) {
            // Back first closes an open menu and focuses widget 1; a second press leaves the
            // screen.
            if (menu.enabled) {
                menu.enabled = false;
                this.display.select(1);
            } else {
                this.game.stateChanged = true;
                if (this.autoMode) {
                    this.game.cityScene.returnToCity();
                } else {
                    this.game.fightScreen.restartBattle();
                }
            }
        }
        resetKey();
    }

    private void drawTeamPanel(Graphics g) {
        this.game.dialog.drawBackground(g, false);

        ScrollMenu teamList = (ScrollMenu) this.display.get(0);
        int[] bounds = teamList.getBounds();

        // The frame uses the list's first three bounds values, with a fixed 260 in place of the
        // fourth.
        GameUtils.drawFrame(g, bounds[0], bounds[1], bounds[2], 260, AnchoredWidget.borderColors, true, true);
        this.game.dialog.drawLevelIndicators(g, 2, 1, false);
        this.display.drawAll(g);
    }
}
