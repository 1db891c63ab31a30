package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class CityScene extends BaseScreen {
    /**
     * When true, the GM entry of the main menu (openMenuEntry tab 0, row 7) opens state 47
     * directly; when false the player is first asked whether to send a request, which goes out as
     * packet 76.
     */
    public boolean gmChatOpen = false;
    /**
     * Sub-state of the quest screen (state 103), and the prompt that a confirm will act on: 0
     * quest list, 1 quest description, 2 dialog rows, 3 confirm accepting, 4 reward screen, 5
     * confirm starting. paint and handleTaskKeys both branch on it, so a new value needs handling
     * in both.
     */
    private byte pendingAction = 0;
    /**
     * Index of the dialogOptions row the quest dialog shows; startDialog and finishTask set it
     * back to 0, and handleTaskKeys moves it forward one row per finished page. drawDialogPanel
     * also uses its parity to pick the speaker's side.
     */
    private int rowIndex = 0;
    /**
     * Tick counter for the roster sync (packet 77) in sendPositionSync, which fires once it passes
     * 8000 / cellSize. finishCityLoading primes it to 2000 / cellSize + 1, so the first sync after
     * a load comes about three quarters of an interval later. Example: cellSize 100 starts it at
     * 21, and it fires after it passes 80.
     */
    private int syncTimer = 0;
    /**
     * Tick counter for the position report (packet 9) and the return-point save in
     * sendPositionSync; both happen once it passes 15000, and it then starts again from 0.
     */
    private int positionTimer = 0;
    public SpriteRenderer cityMap;
    /**
     * World-map picture shown in state 101. enterCityMap loads it, and it is set to null when the
     * map is closed with key -7 and when a 22 packet removes this player from the room.
     */
    private Image bigMap;
    /**
     * Which list the next 321 reply fills: 1 equipped items, 2 bag, 3 storage. Every request this
     * class sends sets or keeps it at 2 before asking.
     */
    private byte itemListType = 2;
    private PlayerData player;
    /**
     * Room-entry stages: [0] this player's own roster record arrived (21 or 41), [1] the room
     * header was handled (33), [2] every tile is in, from 34 batches or from cachedMaps.
     * finishCityLoading waits until all three are true and clears them afterwards.
     */
    private boolean[] loadFlags = new boolean[3];
    /**
     * Map names read from /dom/mapname.txt, indexed by map index. enterCityMap takes one per
     * mapTable row, so the file needs at least as many lines as mapTable has rows.
     */
    private String[] mapNames;
    /**
     * Shop rows from packet 31, 8 fields per item: item type, name, copper price, gold price,
     * guild-point price, colour index for ItemTemplate.bindColors, icon id, stock. Index
     * menu.selected * 8 + n reads field n of the selected item; a price of "0" means that currency
     * is not charged.
     */
    private String[] itemData;
    /**
     * Quest list from packets 28, 381 or 385 as pairs of id and title, so the menu row r finds its
     * id at r * 2 and its title at r * 2 + 1.
     */
    private String[] questLines;
    /**
     * Quest being viewed, offered or handed in. Packet 342 fills it, packet 350 and several key
     * paths make it the held quest (player.mount), and reportQuestResult replaces it with the held
     * quest object itself.
     */
    public UnitState currentQuest = new UnitState();
    private boolean cityInitialized = false;
    private boolean itemsReady = true;
    private boolean debugView = false;
    /**
     * Avatar or NPC the player is next to, as returned by cityMap.drawAvatars in state 100
     * painting. Player and NPC menus, quest hand-in and dialog name substitution all act on it, so
     * it must be set before those handlers run.
     */
    private PlayerCharacter hovered = null;
    /**
     * True while the shop screen lists the bag for selling rather than NPC goods; it decides
     * whether confirms send 253 or 51 and how a 321 reply refreshes the shop.
     */
    private boolean sellMode = false;
    /**
     * Set by a successful 253 sale and cleared once the 321 bag reload has shown the sale message,
     * so the message appears only after the list is rebuilt.
     */
    private boolean soldItem = false;
    /**
     * Set when the sell menu is asked for while the bag is out of date; the 321 reply then opens
     * the sell menu and clears it.
     */
    private boolean openShopPending = false;
    public boolean playerLoaded = false;
    private boolean bagUpgradePending = false;
    private boolean healPending = false;
    private boolean gmRequestPending = false;
    /**
     * Set by openShopList when the first item's gold price is not "0"; the whole list then shows
     * gold prices, and buying is checked against goldCoins instead of copper (player.energy).
     */
    private boolean goldCurrency = false;
    /**
     * Quest-screen scrolling: [0] is the vertical offset applied to the text, changed in steps of
     * 5; [1] is the content height the last draw returned, which bounds how far [0] may go.
     */
    private int[] scroll = new int[2];
    /**
     * Main-menu row that was selected when the menu was closed; reopening it with key -7 restores
     * that row.
     */
    private int lastTab = 0;
    /**
     * Main-menu labels; the row index is the second argument of openMenuEntry(0, row), so
     * reordering them changes which screen a row opens.
     */
    private String[] mainMenuItems = new String[]{"人    物", "聊    天", " 社    交 ", "任务日志", "查    询", "拍卖行", "留言板", "GM帮助", "游戏设置", "退出游戏 "};
    private String[] profileMenu = new String[]{"个人信息", "成    就", "信    箱"};
    private String[] socialMenu = new String[]{"好    友", "队    伍", "黑名单", "公    会"};
    /**
     * NPC action labels. The array index is the action code from Behavior.getMenuCodes, and
     * handleReplyChoice maps a chosen label back to that index, so labels must stay unique and in
     * this order.
     */
    private String[] actionMenuItems = new String[]{"对  话", "任  务", "特殊任务", "离  开",
            "竞 技 场", "创建公会", "查看公会", "公会商店",
            "公会副本", "公会任务", "购  买", "卖  出",
            "强  化", "银  行", "升级银行", "升级背包",
            "任  务", "侦  察", "活  动", "组  队", "竞  卖", "出  城",
            "传  送", "作  战", "留 言 板", "排 行 榜",
            "团队任务", "医  疗", "每日奖品", "兑换铜币"};
    /**
     * Player-menu labels; their order matches the cases 0 to 6 in handlePlayerMenuKeys.
     */
    private String[] playerMenuItems = new String[]{"聊    天", "组    队", "偷     袭", "加为好友",
            "交    易", "人物信息", "离    开"};
    /**
     * At most two wrapped chat lines, each a String[] of {channel, text}. It stays null until the
     * city is first initialised, and addChatLine ignores messages until then.
     */
    private Vector chatLines;
    /**
     * Quest dialog rows from packet 27, each {portrait id, speaker, text}, with %n and %t already
     * replaced by formatDialog.
     */
    private String[][] dialogOptions;
    /**
     * Position last reported with packet 9, so a report is skipped when the player has not moved.
     */
    public int[] lastSentPos = new int[2];
    /**
     * Tile download progress: [0] number of the next batch to request, [1] tile count from the
     * room header, [2] tiles received so far. All three go back to 0 once the room is complete.
     */
    private int[] mapLoadState = new int[3];
    /**
     * Map index under the world-map cursor; travel, toll and level checks all read
     * areas[destIndex].
     */
    private int destIndex = 0;
    private Image[] nodeImages;
    /**
     * True when the world map lists routes from packet 60 (entered from the room edge or an NPC's
     * leave option), false for the paid city-to-city travel; it changes both key handling and the
     * text drawn at the bottom.
     */
    private boolean travelMode = false;
    /**
     * Map ids of the routes from packet 60, parallel to destRoomIds and to the rows of the inline
     * route menu.
     */
    private int[] destMapIds;
    private int[] destRoomIds;
    /**
     * True for NPCs whose pattern is 4, 5 or 6; buying then fixes the quantity to 1 and asks for
     * confirmation at once.
     */
    private boolean singleItemShop = false;
    /**
     * Guards the one 33 request per room entry; reset whenever the player leaves or re-enters a
     * room.
     */
    private boolean roomListSent = false;
    private Area[] areas;
    /**
     * Wrapped text from packet 64, drawn bottom-up by drawMessages.
     */
    private String[] infoLines;
    /**
     * Message from the last 51 purchase reply; shown and cleared once the 321 bag reload has come
     * back.
     */
    private String purchaseResult = "";
    /**
     * Sell-list row to reselect after the list is rebuilt.
     */
    private int lastSelection = 0;
    /**
     * Stock per shop row from field 7 of itemData, updated by 51 replies for copper shops.
     */
    private int[] stock;
    /**
     * How many of each listed item the player owns, as counted by EnhanceScreen.countItems.
     */
    private int[] ownedCounts;
    /**
     * Tile data of rooms already loaded, stored in pairs: an int[]{map, room} key followed by the
     * saved data, which case 33 restores without downloading again.
     */
    public Vector cachedMaps = new Vector();
    /**
     * Frame counter for the mail icon blink, running from 0 to 10.
     */
    private int blinkTick = 0;
    // Each row: group, x, y, neighbours up/down/left/right, then the linked areas.
    public final int[][] mapTable;
    /**
     * True for 60 seconds after lastDuelEndTime; handlePlayerMenuKeys refuses an attack while it
     * is set.
     */
    public boolean attackCooldown;
    /**
     * System.currentTimeMillis value at the end of the last duel; 0 means none, which makes the
     * elapsed time large enough to leave the cooldown off.
     */
    public long lastDuelEndTime;
    public String gmName;

    static {
        int[] colors = {1251840, 15989732, 1251840, 1605785, 2263464, 9094328};
    }

    public CityScene(GameCanvas game) {
        // Row index equals map index. Row 3, {0, 126, 47, 2, 10, 4, 6, 2, 4, 6, 10}, sits at (126,
        // 47); pressing up moves to map 2, down to 10, left to 4 and right to 6, and enterCityMap
        // copies the entries from index 7 on (2, 4, 6, 10) as the lines drawn to linked nodes.
        mapTable = new int[][]{
                {0, 143, 6, -1, 2, -1, 1, 1, 2},
                {0, 235, 12, -1, 2, 0, -1, 2, 0},
                {0, 164, 35, 0, 3, 3, 1, 1, 3, 0},
                {0, 126, 47, 2, 10, 4, 6, 2, 4, 6, 10},
                {0, 117, 57, 3, 38, -1, 3, 3, 38},
                {0, 206, 59, -1, 14, 6, -1, 6, 14},
                {0, 161, 61, 3, 7, 3, 5, 3, 5, 7},
                {0, 152, 65, 6, 8, 8, 6, 6, 8},
                {0, 142, 75, 7, 11, -1, 7, 7, 11},
                {0, 118, 104, 38, -1, 45, 10, 45, 10, 38},
                {0, 132, 108, 3, 37, 9, 11, 3, 9, 11, 37},
                {0, 156, 110, 8, -1, 10, 13, 8, 10, 13},
                {0, 146, 119, -1, -1, 37, 20, 20, 37},
                {0, 169, 102, -1, -1, 11, 14, 11, 14},
                {0, 189, 95, 5, 15, 13, 15, 5, 13, 15},
                {0, 195, 103, 14, 17, 14, 16, 14, 16, 17},
                {0, 207, 103, -1, 18, 15, -1, 15, 18},
                {1, 191, 115, 15, 18, 20, 18, 15, 18, 20},
                {1, 204, 127, 16, 19, 17, -1, 16, 17, 19},
                {1, 184, 153, 18, 27, 27, 18, 18, 27},
                {1, 170, 122, -1, -1, 12, 17, 12, 17},
                {1, 128, 133, 37, 22, -1, -1, 22, 37},
                {1, 133, 144, 21, 24, 24, 23, 21, 23, 24},
                {1, 143, 152, 22, 27, -1, -1, 22, 27},
                {1, 127, 162, 22, 25, -1, -1, 22, 25},
                {1, 119, 186, 24, 26, 31, 27, 24, 26, 31},
                {1, 128, 204, 25, -1, -1, 28, 25, 28},
                {1, 153, 183, 23, 28, 25, 19, 19, 23, 25, 28},
                {1, 152, 203, 27, 29, 26, -1, 26, 27, 29},
                {1, 150, 233, 28, -1, 30, -1, 28, 30},
                {1, 97, 221, -1, -1, -1, 29, 29},
                {2, 95, 146, 40, -1, 33, 25, 33, 40},
                {2, 46, 142, 41, 33, 33, 41, 33, 41},
                {2, 29, 158, 32, 34, -1, 31, 31, 32, 34},
                {2, 38, 216, 33, -1, 35, -1, 33, 35},
                {2, 3, 231, 36, -1, -1, 34, 34, 36},
                {2, 11, 196, -1, 35, -1, -1, 35},
                {3, 110, 120, 10, 21, 39, 12, 10, 12, 21, 39},
                {3, 117, 93, 4, 9, 39, -1, 4, 9, 39},
                {3, 84, 103, -1, 37, 42, 38, 37, 38, 42},
                {3, 97, 129, -1, 31, 41, -1, 41},
                {3, 74, 121, 42, 32, 32, 40, 41, 40, 42},
                {3, 36, 83, 43, 41, 44, 39, 39, 41, 43, 44},
                {3, 17, 58, -1, 42, -1, 42, 42},
                {3, 14, 77, -1, -1, -1, 42, 42},
                {0, 104, 105, -1, -1, -1, 9, 9}};
        attackCooldown = false;
        gmName = "";
        this.game = game;
        // Widgets of the current state are kept in game.assets; every handler here reaches them by
        // position (display.get(0), get(1), ...).
        this.display = this.game.assets;
        // The player object is shared with mainScreen, so changes made here are seen by every
        // other screen.
        this.player = this.game.mainScreen.player;
        mapNames = ResourceLoader.getInstance().readLines("/dom/mapname.txt");
        cityMap = new SpriteRenderer(this.game);
    }

    /**
     * Dispatches one server packet on packet.type. The body is decoded as UTF-8 and every branch
     * skips its first six characters before reading fields, which are split on '|' (or ';' for
     * 342). Any exception, such as a short reply indexing past its fields or a non-numeric byte,
     * is caught at the end, logged with the type and dropped, so state changed before the failing
     * field stays changed.
     */
    public final void handlePacket(Packet packet) {
        try {
            // Every packet marks the scene dirty so the next paint redraws it.
            cityMap.dirty = true;
            String text = new String(packet.body, "UTF-8");

            switch (packet.type) {
                case 21:
                case 23:
                case 41:
                case 53:
                // Roster of the room, 10 fields per player: tag, body type, x, y, three appearance
                // values passed to loadPersonAppearance, then move speed, knockback and rage
                // values. Avatars not named in this packet are removed afterwards.
                case 77: {
                    GameConfig.vibrateEnabled = false;
                    String[] parts = UiBuilder.splitString(text.substring(6), '|');
                    // Every known avatar is first flagged as arrived; a match below clears the
                    // flag, and the sweep after the parse removes those still flagged. This is how
                    // players who left the room disappear.
                    for (int i = 0; i < cityMap.allies.size(); i++) {
                        DragSprite avatar;
                        (avatar = (DragSprite) cityMap.allies.elementAt(i)).arrived = true;
                    }
                    for (int i = 0; i < parts.length; i += 10) {
                        // Records of other players update or create avatars; this player's own
                        // record drives the room-loading chain in the else branch.
                        if (!parts[i].equals(player.playerTag)) {
                            int x = UiBuilder.parseIntSafe(parts[2 + i]);
                            int y = UiBuilder.parseIntSafe(parts[3 + i]);
                            int a2 = UiBuilder.parseIntSafe(parts[8 + i]);
                            int a3 = UiBuilder.parseIntSafe(parts[7 + i]);
                            int a4 = UiBuilder.parseIntSafe(parts[9 + i]);
                            int found = 0;
                            DragSprite avatar = null;
                            int idx = 0;
                            while (idx < cityMap.allies.size()) {
                                DragSprite other;
                                if (!(other = (DragSprite) cityMap.allies.elementAt(idx)).caption.equals(parts[i])) {
                                    idx++;
                                    continue;
                                }
                                other.arrived = false;
                                other.knockback = a2;
                                other.moveSpeed = a3;
                                other.rageMeter = a4;
                                avatar = other;
                                found = 1;
                                break;
                            }
                            if (found != 0) {
                                // A match always takes the new attribute values, but moves only
                                // when both coordinates are non-zero and the packet is not a 21.
                                // An avatar still at (0, 0) is placed at once; one already placed
                                // walks to the new spot.
                                if (x != 0 && y != 0 && packet.type != 21) {
                                    avatar.knockback = a2;
                                    avatar.moveSpeed = a3;
                                    avatar.rageMeter = a4;
                                    if (avatar.anchorX == 0 && avatar.anchorY == 0) {
                                        avatar.setPosition(x, y);
                                    } else {
                                        avatar.walkTo(x, y, 0, null);
                                    }
                                }
                            } else {
                                // Cap on avatars kept in the room: (playerCountOption + 2) * 5, e.g. 10
                                // for playerCountOption 0 or 15 for 1. The check is strict, so one more
                                // can still be added at the cap. Hitting it stops the parse,
                                // including any later record of the player.
                                if (cityMap.allies.size() > (GameConfig.playerCountOption + 2) * 5) {
                                    // Breaking here skips the rest of the records, so anyone
                                    // listed after the cap is left flagged and is swept out below.
                                    break;
                                }
                                if (!parts[i].equals(player.playerTag)) {
                                    DragSprite created;
                                    (created = new DragSprite()).caption = parts[i];
                                    // Body type must be 1 to 3; anything else falls back to 1. A
                                    // non-numeric field throws and the whole packet is dropped by
                                    // the catch.
                                    created.kind2 = Byte.parseByte(parts[i + 1]);
                                    if (created.kind2 < 1 || created.kind2 > 3) {
                                        created.kind2 = 1;
                                    }
                                    created.name = GameUtils.stripSuffix(parts[i]);
                                    created.anchorX = x;
                                    created.anchorY = y;
                                    game.dialog.loadPersonAppearance(created, created.kind2, UiBuilder.parseIntSafe(parts[i + 4]),
                                            UiBuilder.parseIntSafe(parts[i + 5]), UiBuilder.parseIntSafe(parts[i + 6]));
                                    created.knockback = a2;
                                    created.moveSpeed = a3;
                                    created.rageMeter = a4;
                                    cityMap.allies.addElement(created);
                                }
                            }
                            // A 41 packet handles only the first record of another player, then
                            // stops parsing.
                            if (packet.type == 41) {
                                break;
                            }
                        } else {
                            // A 21 is a fresh room entry, so all three loading stages are cleared
                            // before stage 0 is set for the own record.
                            if (packet.type == 21) {
                                for (int k2 = 0; k2 < loadFlags.length; k2++) {
                                    loadFlags[k2] = false;
                                }
                            }
                            if (packet.type == 21 || packet.type == 41) {
                                loadFlags[0] = true;
                                cityMap.resetView();
                                // The NPC and avatar lists are emptied and the header (33)
                                // requested only once per entry; a later 21 or 41 in the same room
                                // only refreshes stage 0.
                                if (!roomListSent) {
                                    roomListSent = true;
                                    cityMap.npcs.removeAllElements();
                                    cityMap.allies.removeAllElements();
                                    game.sendString(33, new StringBuffer("1|").append(player.mapIndex).append("|").append(player.roomIndex).toString());
                                }
                                // Held quests of type 1 or 2 end when the player is back in a
                                // room, so the quest and currentQuest are cleared here.
                                if (player.mount != null && (player.mount.taskType == 1 || player.mount.taskType == 2)) {
                                    GameUtils.logMessage("副本任务结束");
                                    player.mount = null;
                                    currentQuest.reset();
                                }
                            }
                        }
                    }
                    // The sweep steps i back after each removal so the element that slides into
                    // the gap is checked too.
                    for (int i = 0; i < cityMap.allies.size(); i++) {
                        DragSprite avatar = (DragSprite) cityMap.allies.elementAt(i);
                        if (avatar.arrived) {
                            GameUtils.logMessage(new StringBuffer(String.valueOf(avatar.name)).append(" 离开了房间").toString());
                            cityMap.allies.removeElementAt(i);
                            i--;
                        }
                    }
                    if (packet.type == 63) {
                        game.sendInt(63, player.currentHp);
                        return;
                    }
                    return;
                }
                // Removal from the room. If the tag is this player's own, the room state is
                // dropped and a new 21 is sent with the same map, room and position; for anyone
                // else the first avatar with that tag is removed.
                case 22:
                    if (text.substring(6).equals(player.playerTag)) {
                        bigMap = null;
                        cityMap.allies.removeAllElements();
                        roomListSent = false;
                        game.sendString(21, new StringBuffer("1|").append(player.mapIndex).append("|").append(player.roomIndex).append("|").append(player.anchorX).append("|").append(player.anchorY).toString());
                        return;
                    }
                    for (int i = 0; i < cityMap.allies.size(); i++) {
                        DragSprite avatar;
                        if ((avatar = (DragSprite) cityMap.allies.elementAt(i)).caption.equals(text.substring(6))) {
                            cityMap.allies.removeElementAt(i);
                            return;
                        }
                    }
                    return;
                // NPC list, 7 fields per NPC: caption, name, pattern, x, y, a value turned into
                // the base id by Behavior.getActionCode, and a flag where "1" sets flagged and "2"
                // sets active. The list is rebuilt from scratch each time.
                case 24: {
                    String[] parts = UiBuilder.splitString(text.substring(6), '|');
                    cityMap.npcs.removeAllElements();
                    for (int i = 0; i < parts.length; i += 7) {
                        Behavior npc;
                        (npc = new Behavior()).caption = parts[i];
                        npc.name = parts[i + 1];
                        npc.pattern = Byte.parseByte(parts[i + 2]);
                        npc.anchorX = UiBuilder.parseIntSafe(parts[i + 3]);
                        npc.anchorY = UiBuilder.parseIntSafe(parts[i + 4]);
                        npc.baseId = Behavior.getActionCode(UiBuilder.parseIntSafe(parts[i + 5]));
                        npc.flagged = parts[i + 6].equals("1");
                        npc.active = parts[i + 6].equals("2");
                        game.dialog.loadNpcSprites(npc, (byte) npc.baseId, (byte) 2);
                        cityMap.npcs.addElement(npc);
                        // An NPC named in option field [3] of a completed held quest is also
                        // marked active, which lets handleCityKeys start the hand-in when the
                        // player talks to it.
                        if (player.mount != null && player.mount.completed && player.mount.options != null) {
                            for (int j = 0; j < player.mount.options.length; j++) {
                                if (player.mount.options[j][3].equals(npc.caption)) {
                                    npc.active = true;
                                    break;
                                }
                            }
                        }
                    }
                    return;
                }
                // NPC speech for the talk option; it goes into the typewriter text that
                // showNpcDialog placed at display index 1.
                case 25: {
                    game.dialog.resetSelection(2);
                    TypewriterText tw;
                    (tw = (TypewriterText) display.get(1)).setText(text.substring(6));
                    tw.showIndicator = true;
                    tw.indicatorImages = game.dialog.sheetImages;
                    tw.enabled = true;
                    return;
                }
                case 27: {
                    String[] parts;
                    // An empty dialog reply skips straight to finishTask, the same step a finished
                    // dialog takes.
                    if ((parts = UiBuilder.splitString(text.substring(6), '|')).length == 0) {
                        finishTask();
                        return;
                    }
                    loadDialogOptions(parts);
                    startDialog();
                    return;
                }
                // Quest lists: 28 ordinary, 381 team and 385 special, recorded as taskType 0, 1 or
                // 2. A body of six characters or fewer means no quest is on offer.
                case 28:
                    //获取任务
                case 381:
                case 385:
                    if (text.length() > 6) {
                        if (packet.type == 28) {
                            currentQuest.taskType = 0;
                        } else if (packet.type == 381) {
                            currentQuest.taskType = 1;
                        } else if (packet.type == 385) {
                            currentQuest.taskType = 2;
                        }
                        openQuestList(text);
                        return;
                    }
                    game.dialog.showMessage("没有可接任务了", true);
                    return;
                // Hand-in result. Field 6 '0' is a failure, with field 7 '1' meaning the bag
                // cannot take the reward. On '1', fields 1 to 5 are rewards and the rest come in
                // groups of 5 per item, so 16 fields give (16 - 6) / 5 = 2 items.
                case 30:
                    scroll[0] = 0;
                    game.dialog.resetSelection(1);
                    if (text.charAt(6) == '0') {
                        returnToCity();
                        if (text.charAt(7) == '1') {
                            game.dialog.showMessage("背包无法存放任务奖品,交任务失败", true);
                            return;
                        }
                        game.dialog.showMessage("无法交任务", true);
                        return;
                    }
                    if (text.charAt(6) == '1') {
                        String[] parts = UiBuilder.splitString(text.substring(6), '|');
                        UnitState task;
                        (task = player.mount).rewardCopper = UiBuilder.parseIntSafe(parts[1]);
                        task.rewardExp = UiBuilder.parseIntSafe(parts[2]);
                        task.rewardMerit = UiBuilder.parseIntSafe(parts[3]);
                        task.rewardLevel = UiBuilder.parseIntSafe(parts[4]);
                        task.rewardRank = UiBuilder.parseIntSafe(parts[5]);
                        task.items = new ItemTemplate[(parts.length - 6) / 5];
                        int i = 6;
                        int idx = 0;
                        while (i < parts.length) {
                            task.items[idx] = new ItemTemplate();
                            task.items[idx].type = UiBuilder.parseIntSafe(parts[i]);
                            task.items[idx].stackSize = UiBuilder.parseIntSafe(parts[i + 1]);
                            task.items[idx].quality = UiBuilder.parseIntSafe(parts[i + 2]);
                            task.items[idx].iconId = UiBuilder.parseIntSafe(parts[i + 3]);
                            task.items[idx].label = parts[i + 4];
                            // Unknown item types are looked up with 329, and itemsReady is cleared
                            // so those replies fill reward labels instead of opening item popups.
                            if (!game.mainScreen.hasItem(task.items[idx].type)) {
                                itemsReady = false;
                                game.sendInt(329, task.items[idx].type);
                            }
                            i += 5;
                            idx++;
                        }
                        if (task.items.length > 0) {
                            game.sendInt(321, 2);
                        }
                        // pendingAction 4 makes paint show drawQuestRewards and lets the next
                        // confirm apply the reward.
                        pendingAction = 4;
                        return;
                    }
                    return;
                // NPC goods list; when the previous purchase result is still pending, the bag is
                // asked for again so the shop shows current counts.
                case 31:
                    openShopList(text);
                    if (purchaseResult.equals("购买成功")) {
                        game.sendString(321, "2");
                        game.dialog.showConnecting();
                        return;
                    }
                    return;
                // Quest event messages; messages[0] is later read as the battle room. Ordinary
                // quests (type 0) first fetch global events with 353, and team and special quests
                // enter battle at once.
                case 32:
                    GameUtils.logMessage("接受任务,请求事件信息中");
                    player.mount.messages = UiBuilder.splitString(text.substring(6), '|');
                    if (player.mount.taskType != 1 && player.mount.taskType != 2) {
                        game.sendInt(353, player.mount.id);
                        return;
                    }
                    enterBattle();
                    return;
                // Room header, handled once per entry. parseRoomHeader returns the tile count. The
                // cache is searched in steps of 2 because entries come in key and data pairs; a
                // hit restores the tiles, requests NPCs and avatars, and marks stage 2 done
                // without any 34 request.
                case 33:
                    if (!loadFlags[1]) {
                        mapLoadState[0] = 0;
                        mapLoadState[1] = cityMap.parseRoomHeader(text);
                        int i = 0;
                        int idx = 0;
                        while (idx < this.cachedMaps.size()) {
                            int[] cached = (int[]) this.cachedMaps.elementAt(idx);
                            if (player.mapIndex != cached[0] || player.roomIndex != cached[1]) {
                                idx += 2;
                                continue;
                            }
                            GameUtils.logMessage("找到原有地图块");
                            cityMap.restoreMap(this.cachedMaps.elementAt(idx + 1));
                            game.sendString(24, new StringBuffer("1|").append(player.mapIndex).append("|").append(player.roomIndex).toString());
                            game.sendString(23, new StringBuffer("1|").append(player.mapIndex).append("|").append(player.roomIndex).toString());
                            mapLoadState[0] = 0;
                            mapLoadState[1] = 0;
                            mapLoadState[2] = 0;
                            loadFlags[2] = true;
                            i = 1;
                            break;
                        }
                        // Without a cache hit and with at least one tile, batch 0 is requested and
                        // the batch counter moves to 1.
                        if (i == 0 && mapLoadState[1] > 0) {
                            game.sendString(34, new StringBuffer("1|").append(player.mapIndex).append("|").append(player.roomIndex).append("|").append(mapLoadState[0]).toString());
                            mapLoadState[0]++;
                        }
                        if (cityMap.fadePending) {
                            cityMap.startFade();
                        }
                        loadFlags[1] = true;
                        return;
                    }
                    return;
                // Tile batch. The first number is skipped, then 5 numbers per tile are handed to
                // setTile with the last two swapped. While fewer tiles than the header announced
                // have arrived, the next batch is requested; example with 24 tiles in batches of
                // 10: 10, 20, then 24, after which NPCs (24) and avatars (23) are requested and
                // the room is cached.
                case 34: {
                    int[] nums = UiBuilder.splitInts(text.substring(6), '|');
                    int added = 0;
                    for (int k = 1; k < nums.length; k += 5) {
                        cityMap.setTile(mapLoadState[2], nums[k], nums[k + 1], nums[k + 2], nums[k + 4], nums[k + 3]);
                        mapLoadState[2]++;
                        added++;
                    }
                    GameUtils.logMessage(new StringBuffer("第 ").append(mapLoadState[0]).append(" 次加入图片:").append(added).append(" 图片:").append(mapLoadState[2]).append("/").append(mapLoadState[1]).toString());
                    if (mapLoadState[2] < mapLoadState[1]) {
                        game.sendString(34, new StringBuffer("1|").append(player.mapIndex).append("|").append(player.roomIndex).append("|").append(mapLoadState[0]).toString());
                        mapLoadState[0]++;
                        return;
                    }
                    game.sendString(24, new StringBuffer("1|").append(player.mapIndex).append("|").append(player.roomIndex).toString());
                    game.sendString(23, new StringBuffer("1|").append(player.mapIndex).append("|").append(player.roomIndex).toString());
                    cityMap.cacheMap(this.cachedMaps, player.mapIndex, player.roomIndex);
                    mapLoadState[0] = 0;
                    mapLoadState[1] = 0;
                    mapLoadState[2] = 0;
                    loadFlags[2] = true;
                    return;
                }
                case 35:
                    cityMap.loadSigns(text.substring(6));
                    return;
                // Purchase reply. On '1' the numbers after field 7 are copper, gold, new stock and
                // new price. Owned counts are recounted, and the bag is reloaded with 321, whose
                // reply shows the stored message.
                case 51:
                    if (text.charAt(6) == '1') {
                        purchaseResult = "购买成功";
                        game.inventoryScreen.waitingBag = true;
                        int[] nums = UiBuilder.splitInts(text.substring(7), '|');
                        player.energy = nums[0];
                        player.goldCoins = nums[1];
                        int i = 0;
                        for (int idx = 0; idx < itemData.length; idx += 8) {
                            ownedCounts[idx / 8] = EnhanceScreen.countItems(player, UiBuilder.parseIntSafe(itemData[idx]));
                        }
                        if (!goldCurrency) {
                            ScrollMenu menu;
                            String cell = (menu = (ScrollMenu) display.get(0)).getCell(menu.getSelected(), 1);
                            // Only copper lists take the new price: the number replaces the price
                            // cell while its last two characters, the currency suffix, are kept.
                            menu.setCell(menu.getSelected(), 1, new StringBuffer(String.valueOf(String.valueOf(nums[3]))).append(cell.substring(cell.length() - 2)).toString());
                            stock[menu.getSelected()] = nums[2];
                        }
                        if (game.stateCode == 102) {
                            game.dialog.setTextAt(3, new StringBuffer("铜币:").append(player.energy).toString());
                        }
                        if (!display.hasHero) {
                            game.dialog.showConnecting();
                        }
                        itemListType = 2;
                        game.sendString(321, "2");
                        return;
                    }
                    // Failure codes: 1 bag full, 2 not enough copper, 3 not enough gold, 4 not
                    // enough guild points; any other code shows the previous purchaseResult.
                    if (text.charAt(6) == '0') {
                        switch (text.charAt(7)) {
                            case '1':
                                purchaseResult = "背包空间不足";
                                game.keyHandler.showBagFullTip();
                                break;
                            case '2':
                                purchaseResult = "铜币不足";
                                break;
                            case '3':
                                purchaseResult = "金币不足";
                                break;
                            case '4':
                                purchaseResult = "公会积分不足";
                                break;
                            default:
                                break;
                        }
                        game.dialog.showMessage(purchaseResult, true);
                        return;
                    }
                    return;
                case 55:
                    player.energy += UiBuilder.parseIntSafe(text.substring(6));
                    return;
                // City unlock data, only used while the world map is open and areas exists. Four
                // fields per entry, with field 1 as the area index, 2 the room and 3 the toll.
                case 59: {
                    String[] parts = UiBuilder.splitString(text.substring(6), '|');
                    if (game.stateCode == 101 && areas != null) {
                        for (int i = 0; i < parts.length; i += 4) {
                            areas[UiBuilder.parseIntSafe(parts[i + 1])].unlocked = true;
                            areas[UiBuilder.parseIntSafe(parts[i + 1])].room = UiBuilder.parseIntSafe(parts[i + 2]);
                            areas[UiBuilder.parseIntSafe(parts[i + 1])].toll = UiBuilder.parseIntSafe(parts[i + 3]);
                        }
                        return;
                    }
                    return;
                }
                // Route list, four fields per route: map id, name, room id and required level.
                // Areas are matched by name, not by index, and get unlocked with that level; the
                // routes become an inline menu at the bottom.
                case 60:
                    if (game.stateCode == 101) {
                        int i = 0;
                        game.dialog.resetSelection(0);
                        String[] parts = UiBuilder.splitString(text.substring(6), '|');
                        destMapIds = new int[parts.length / 4];
                        destRoomIds = new int[parts.length / 4];
                        String[] names = new String[parts.length / 4];
                        for (int idx = 0; idx < parts.length; idx += 4) {
                            destMapIds[idx / 4] = UiBuilder.parseIntSafe(parts[idx]);
                            for (int k2 = 0; k2 < areas.length; k2++) {
                                if (areas[k2].name.equals(parts[idx + 1])) {
                                    areas[k2].unlocked = true;
                                    areas[k2].level = UiBuilder.parseIntSafe(parts[idx + 3]);
                                    break;
                                }
                            }
                            names[idx / 4] = parts[idx + 1];
                            destRoomIds[idx / 4] = UiBuilder.parseIntSafe(parts[idx + 2]);
                        }
                        Image[] images = GameUtils.loadImages("/img/ui/minibutton", 2);
                        ScrollMenu menu;
                        (menu = new ScrollMenu(images, "", names)).setPosition(0, GameConfig.screenHeight - 46);
                        menu.setInline(true);
                        menu.enabled = true;
                        menu.setColors(9735027, 16774578);
                        menu.setAnchor(36);
                        // The cursor starts on the area named by the menu's current text;
                        // selecting index 1 assumes the map label from enterCityMap sits at index
                        // 0.
                        String selectedText = menu.text;
                        for (int idx = 0; idx < mapNames.length; idx++) {
                            if (selectedText.equals(mapNames[idx])) {
                                destIndex = idx;
                                break;
                            }
                        }
                        display.add(menu);
                        display.select(1);
                        return;
                    }
                    return;
                case 64:
                    infoLines = GameUtils.wrapText(text.substring(6), GameConfig.screenWidth - 20);
                    return;
                // Heal reply: "01" means the heal is cooling down, otherwise the fields are new
                // hit points and copper.
                case 65: {
                    if (text.substring(6).equals("01")) {
                        game.dialog.showMessage("功能冷却中", true);
                        return;
                    }
                    int[] nums = UiBuilder.splitInts(text.substring(6), '|');
                    player.currentHp = nums[0];
                    player.energy = nums[1];
                    returnToCity();
                    game.dialog.showMessage(new StringBuffer("恢复生命到").append(player.currentHp).append(",剩余").append(player.energy).append("铜币").toString(), true);
                    return;
                }
                // City travel reply: 1 moves the player to destIndex and the room stored for that
                // area, with copper updated and position (0, 0), then re-enters through
                // reenterCity; 0 means the level is too low.
                case 72: {
                    int[] nums;
                    if ((nums = UiBuilder.splitInts(text.substring(6), '|'))[0] == 1) {
                        returnToCity();
                        player.energy = nums[1];
                        cityMap.placePlayer(player, false);
                        player.mapIndex = destIndex;
                        player.roomIndex = areas[destIndex].room;
                        player.setPosition(0, 0);
                        reenterCity();
                        return;
                    }
                    if (nums[0] == 0) {
                        game.dialog.showMessage("等级不够进入城市", true);
                        return;
                    }
                    return;
                }
                // Daily prize. itemsReady is cleared so the 329 lookups handleReward sends only
                // fill the cache instead of opening item popups.
                case 74:
                    if (display.hasHero) {
                        game.dialog.resetSelection(0);
                    }
                    itemsReady = false;
                    if (handleReward(text)) {
                        game.sendInt(321, 2);
                        return;
                    }
                    return;
                case 76:
                    return;
                // Sale reply; on '1' the new copper total starts at index 8, after the status and
                // its separator. The bag is reloaded either way, and the 321 reply rebuilds the
                // sell list.
                case 253:
                    if (text.charAt(6) == '1') {
                        player.energy = UiBuilder.parseIntSafe(text.substring(8));
                        soldItem = true;
                        GameUtils.logMessage(new StringBuffer("物品成功卖出,现金:").append(player.energy).toString());
                    }
                    itemListType = 2;
                    game.sendString(321, "2");
                    return;
                // Gold-to-copper exchange reply: 0 not enough gold, 1 followed by new copper and
                // gold totals.
                case 254: {
                    int[] nums = UiBuilder.splitInts(text.substring(6), '|');
                    returnToCity();
                    if (nums[0] == 0) {
                        game.dialog.showMessage("金币不足", true);
                        return;
                    }
                    if (nums[0] == 1) {
                        player.energy = nums[1];
                        player.goldCoins = nums[2];
                        game.dialog.showMessage(new StringBuffer("成功兑换 金币:").append(player.goldCoins).append(" 铜币:").append(player.energy).toString(), true);
                        return;
                    }
                    return;
                }
                case 312:
                    game.inventoryScreen.handlePacket(packet);
                    return;
                // Item list; itemListType says which of the player's lists it replaces.
                case 321: {
                    ItemTemplate[] items = game.inventoryScreen.parseItems(text, itemListType);
                    switch (itemListType) {
                        case 1:
                            player.equippedItems = items;
                            break;
                        case 2:
                            player.bagItems = items;
                            game.mainScreen.refreshItemNames();
                            break;
                        case 3:
                            player.storageItems = items;
                            break;
                        default:
                            break;
                    }
                    // Inside the shop, a buy shows the stored purchase message once the bag is
                    // current, while a sell rebuilds the sell list so removed items vanish.
                    if (game.stateCode == 102) {
                        if (!sellMode) {
                            // The 51 reply counted the bag before this reload brought the item.
                            for (int idx = 0; idx < itemData.length; idx += 8) {
                                ownedCounts[idx / 8] = EnhanceScreen.countItems(player, UiBuilder.parseIntSafe(itemData[idx]));
                            }
                            game.dialog.showMessage(purchaseResult, true);
                            purchaseResult = "";
                        } else {
                            openSellMenu();
                            if (soldItem) {
                                game.dialog.showMessage("物品成功卖出", true);
                                soldItem = false;
                            }
                        }
                    }
                    if (openShopPending) {
                        openSellMenu();
                        openShopPending = false;
                        return;
                    }
                    return;
                }
                // Item details, keyed in the cache by field 1, the item type. With itemsReady set
                // the reply opens an item popup; otherwise, on the quest screen, it fills label,
                // icon and colour of the matching reward items.
                case 329: {
                    String[] parts = UiBuilder.splitString(text.substring(6), '|');
                    if (!game.mainScreen.hasItemInfo(parts[1])) {
                        game.mainScreen.itemCache.put(parts[1], text.substring(6));
                    }
                    if (itemsReady) {
                        game.inventoryScreen.showItemInfo(0, text, UiBuilder.parseIntSafe(parts[6]));
                        return;
                    }
                    switch (game.stateCode) {
                        case 103: {
                            String[] info = UiBuilder.splitString(text.substring(6), '|');
                            for (int i = 0; i < currentQuest.items.length; i++) {
                                if (currentQuest.items[i].type == UiBuilder.parseIntSafe(info[1])) {
                                    currentQuest.items[i].label = info[2];
                                    currentQuest.items[i].iconId = UiBuilder.parseIntSafe(info[10]);
                                    currentQuest.items[i].quality = UiBuilder.parseIntSafe(info[5]);
                                }
                            }
                            // The first reward item still without a label is looked up next, one
                            // request at a time until every label is filled.
                            for (int i = 0; i < currentQuest.items.length; i++) {
                                if (currentQuest.items[i].label.length() == 0) {
                                    game.sendInt(329, currentQuest.items[i].type);
                                    itemsReady = false;
                                    return;
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    return;
                }
                // Equipment change of another player: field 0 tag, 1 body type, 3 and 4 armour and
                // weapon quality, 5 and 6 their enhancement, 7 charm. The sprite is reloaded only
                // when body type or a quality changed; enhancement and charm are stored either
                // way.
                case 330: {
                    String[] parts = UiBuilder.splitString(text.substring(6), '|');
                    for (int i = 0; i < cityMap.allies.size(); i++) {
                        PlayerCharacter challenger;
                        if ((challenger = (DragSprite) cityMap.allies.elementAt(i)).caption.equals(parts[0])) {
                            int job = UiBuilder.parseIntSafe(parts[1]);
                            int armorQuality = UiBuilder.parseIntSafe(parts[3]);
                            int weaponQuality = UiBuilder.parseIntSafe(parts[4]);
                            int weaponEnhance = UiBuilder.parseIntSafe(parts[6]);
                            int armorEnhance = UiBuilder.parseIntSafe(parts[5]);
                            int charm = UiBuilder.parseIntSafe(parts[7]);
                            GameUtils.logMessage(new StringBuffer(String.valueOf(parts[0])).append("更换装备 胸甲品质:").append(armorQuality).append(" 武器品质:").append(weaponQuality).append(" 胸甲强化:").append(armorEnhance).append(" 武器强化:").append(weaponEnhance).append(" 护符:").append(charm).toString());
                            challenger.knockback = weaponEnhance;
                            challenger.moveSpeed = armorEnhance;
                            challenger.rageMeter = charm;
                            if (challenger.kind2 == job && challenger.snowGrade == armorQuality && challenger.weaponLevel == weaponQuality) {
                                return;
                            }
                            challenger.kind2 = (byte) UiBuilder.parseIntSafe(parts[1]);
                            game.dialog.loadPersonAppearance(challenger, challenger.kind2, challenger.variant, armorQuality, weaponQuality);
                            return;
                        }
                    }
                    return;
                }
                // Bag upgrade result. bagSize holds the bag capacity. The reply carries only the
                // new size, so the gold cost is taken off locally with the same prices
                // showBagUpgradePrompt quotes: 20 for 20 slots, 50 for 25, 200 for 30.
                case 331: {
                    int[] nums;
                    if ((nums = UiBuilder.splitInts(text.substring(6), '|'))[0] == 1) {
                        player.bagSize = nums[1];
                        switch (player.bagSize) {
                            case 20:
                                player.goldCoins -= 20;
                                break;
                            case 25:
                                player.goldCoins -= 50;
                                break;
                            case 30:
                                player.goldCoins -= 200;
                                break;
                            default:
                                break;
                        }
                        game.dialog.showMessage(new StringBuffer("背包容量已经扩展到").append(player.bagSize).append("格").toString(), true);
                        return;
                    }
                    // Bag upgrade failure: a second field of 0 means not enough money, 1 means the
                    // bag is already at its largest.
                    if (nums[0] == 0) {
                        if (nums[1] == 0) {
                            game.dialog.showMessage("金钱不足", true);
                            return;
                        }
                        if (nums[1] == 1) {
                            game.dialog.showMessage("已经最大强化", true);
                            return;
                        }
                    }
                    return;
                }
                // Quest log list; the NPC list is asked for again so hand-in markers match the new
                // log.
                case 341:
                    game.mainScreen.parseTaskList(text);
                    game.sendString(24, new StringBuffer("1|").append(player.mapIndex).append("|").append(player.roomIndex).toString());
                    return;
                // Quest details in three ';' sections: info, rows and stages. NPCs named in option
                // field [3] of a completed quest are marked active.
                case 342: {
                    String[] parts = UiBuilder.splitString(text.substring(6), ';');
                    TaskScreen.parseTaskInfo(currentQuest, parts[0]);
                    TaskScreen.parseTaskRows(currentQuest, parts[1]);
                    TaskScreen.parseTaskStages(currentQuest, parts[2]);
                    for (int i = 0; i < cityMap.npcs.size(); i++) {
                        Behavior npc = (Behavior) cityMap.npcs.elementAt(i);
                        if (currentQuest.completed && currentQuest.options != null) {
                            for (int j = 0; j < currentQuest.options.length; j++) {
                                if (currentQuest.options[j][3].equals(npc.caption)) {
                                    npc.active = true;
                                    break;
                                }
                            }
                        }
                    }
                    game.dialog.resetSelection(0);
                    // An unfinished quest with autoStart is taken at once with 350 (team tasks add
                    // the rank index); any other unfinished quest shows its description. A
                    // completed one shows nothing more.
                    if (!currentQuest.completed) {
                        if (currentQuest.autoStart) {
                            player.mount = currentQuest;
                            if (player.mount.teamTask) {
                                game.sendString(350, new StringBuffer(String.valueOf(currentQuest.id)).append("|").append(player.rankIndex).toString());
                                return;
                            }
                            game.sendInt(350, currentQuest.id);
                            return;
                        }
                        openQuestDetail();
                        return;
                    }
                    return;
                }
                // Quest goal: field 0 the goal type, field 1 its target. With a third field, type
                // 4 takes it as the target name and other types take fields 1 and 2 as counters; a
                // fourth field is always the target name. Ordinary quests continue with 345,
                // others with 32.
                case 344: {
                    String[] parts;
                    if ((parts = UiBuilder.splitString(text.substring(6), '|')).length >= 2) {
                        player.mount.goal[0] = UiBuilder.parseIntSafe(parts[0]);
                        player.mount.goal[1] = UiBuilder.parseIntSafe(parts[1]);
                    }
                    if (parts.length >= 3) {
                        if (player.mount.goal[0] == 4) {
                            player.mount.targetName = parts[2];
                        } else {
                            player.mount.statusCounters[0] = UiBuilder.parseIntSafe(parts[1]);
                            player.mount.statusCounters[1] = UiBuilder.parseIntSafe(parts[2]);
                        }
                    }
                    if (parts.length == 4) {
                        player.mount.targetName = parts[3];
                    }
                    if (player.mount.taskType == 0) {
                        game.sendInt(345, player.mount.id);
                        return;
                    }
                    game.sendString(32, new StringBuffer("2|").append(player.mount.id).toString());
                    return;
                }
                // The reply is split and not kept; only the next step, 346, depends on it.
                case 345:
                    GameUtils.logMessage(new StringBuffer("任务").append(player.mount.id).append("查询次要任务").toString());
                    UiBuilder.splitString(text.substring(6), '|');
                    game.sendInt(346, player.mount.id);
                    return;
                // Like 345, the reply is only acknowledged before asking for the quest's messages
                // with 32.
                case 346:
                    UiBuilder.splitString(text.substring(6), '|');
                    GameUtils.logMessage("查询任务房间:");
                    game.sendString(32, new StringBuffer("2|").append(player.mount.id).toString());
                    return;
                // Acceptance result. On '1' the quest is added once to player.guildMembers, which
                // this class uses as the list of held quests, and the player is asked to start it,
                // after a copper check when it has an entry fee (turn).
                case 349:
                    if (text.charAt(6) == '1') {
                        currentQuest.taskType = 0;
                        int found = 0;
                        for (int idx = 0; idx < player.guildMembers.size(); idx++) {
                            UnitState listed;
                            if ((listed = (UnitState) player.guildMembers.elementAt(idx)).id == currentQuest.id) {
                                found = 1;
                                break;
                            }
                        }
                        if (found == 0 && currentQuest.taskType == 0) {
                            UnitState listed;
                            (listed = new UnitState()).title = currentQuest.title;
                            listed.id = currentQuest.id;
                            player.guildMembers.addElement(listed);
                        }
                        String costText = "";
                        if (currentQuest.turn > 0) {
                            costText = new StringBuffer("进入此任务需要花费").append(currentQuest.turn).append("铜币,").toString();
                            if (player.energy < currentQuest.turn) {
                                returnToCity();
                                pendingAction = 0;
                                game.dialog.showMessage(new StringBuffer(String.valueOf(costText)).append("目前金钱不足").toString(), true);
                                break;
                            }
                        }
                        game.dialog.showMessage(new StringBuffer(String.valueOf(costText)).append("是否要立即开始此任务?").toString(), false);
                        pendingAction = 5;
                        return;
                    }
                    returnToCity();
                    game.dialog.showMessage("任务栏已满", true);
                    return;
                // Quest start result. The return point is saved before anything else so the player
                // can come back here. Failure codes 1 to 3 give the reason, and 352 tells the
                // server the quest was dropped; success records start time and copper and asks for
                // the goal with 344.
                case 350: {
                    saveReturnPoint();
                    String[] parts;
                    if ((parts = UiBuilder.splitString(text.substring(6), '|'))[0].equals("0")) {
                        returnToCity();
                        String reason = "";
                        if (parts[1].equals("1")) {
                            reason = "令牌不够";
                        } else if (parts[1].equals("2")) {
                            reason = "费用不够";
                        } else if (parts[1].equals("3")) {
                            reason = "等级不够";
                        }
                        game.dialog.showMessage(new StringBuffer("无法进入战场,").append(reason).toString(), true);
                        game.sendString(352, String.valueOf(currentQuest.id));
                        player.mount = null;
                        return;
                    }
                    GameUtils.logMessage("接受任务,请求主要任务");
                    player.mount = currentQuest;
                    player.mount.startTime = game.now();
                    player.energy = UiBuilder.parseIntSafe(parts[1]);
                    // Marks the bag as out of date, so the sell option reloads it before listing.
                    game.inventoryScreen.waitingBag = true;
                    game.sendInt(344, player.mount.id);
                    return;
                }
                // Quest completed: rewards are stored, an empty quest screen is built and disabled
                // while the hand-in dialog is asked for with 27 "2|1|id", and pendingAction 2
                // makes the reply play as dialog.
                case 351: {
                    int[] nums = UiBuilder.splitInts(text.substring(6), '|');
                    player.mount.completed = true;
                    player.mount.rewardCopper = nums[1];
                    player.mount.rewardExp = nums[2];
                    player.mount.rewardMerit = nums[3];
                    player.mount.rewardLevel = nums[4];
                    openQuestList("");
                    display.current().enabled = false;
                    game.dialog.showConnecting();
                    pendingAction = 2;
                    game.sendString(27, new StringBuffer("2|1|").append(currentQuest.id).append("|").toString());
                    return;
                }
                // Global events for the held quest; they are marked not yet loaded before entering
                // battle.
                case 353:
                    player.mount.globalEvents = text.substring(6);
                    player.mount.globalEventsLoaded = false;
                    enterBattle();
                    return;
                default:
                    return;
            }
            return;
        } catch (Exception e1) {
            GameUtils.logMessage(new StringBuffer("City pack error type:").append(packet.type).append(" ").append(e1.getMessage()).toString());
            e1.printStackTrace();
            return;
        }
    }

    /**
     * Loading screen for a room entry: each stage line turns to the second colour once its
     * loadFlags entry is set, and the tile line counts in eights, so 24 of 40 tiles reads 3/5. The
     * bar shows cityMap's load queue, or an empty 0 of 1 bar before the queue exists.
     */
    private void drawLoading(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        int i = 0;
        int i1 = 0;
        graphics.setColor(loadFlags[0] ? 14996025 : 10988686);
        graphics.drawString("正在通过城门检查", 10, 20, 20);
        graphics.setColor(loadFlags[1] ? 14996025 : 10988686);
        graphics.drawString("铺设街道", 10, 42, 20);
        graphics.setColor(loadFlags[2] ? 14996025 : 10988686);
        graphics.drawString(new StringBuffer("为房屋添砖加瓦 ").append(mapLoadState[1] != 0 ? new StringBuffer(String.valueOf(mapLoadState[2] / 8)).append("/").append(mapLoadState[1] / 8).toString() : "").toString(), 10, 64, 20);
        if (cityMap.loadTotal != 0) {
            game.mainScreen.drawProgressBar(graphics, cityMap.loadStep, cityMap.loadTotal, 10, GameConfig.screenHeight - 15);
        } else {
            game.mainScreen.drawProgressBar(graphics, 0, 1, 10, GameConfig.screenHeight - 15);
        }
        drawMessages(graphics);
    }

    /**
     * Draws infoLines bottom-up: the last line at screenHeight - 80 and each earlier one 22 pixels
     * higher. With three lines on a 320-pixel screen they sit at 196, 218 and 240.
     */
    public final void drawMessages(Graphics graphics) {
        if (infoLines == null) {
            return;
        }
        graphics.setColor(16774578);
        for (int i1 = infoLines.length - 1; i1 >= 0; i1--) {
            graphics.drawString(infoLines[i1], GameConfig.screenWidth / 2, GameConfig.screenHeight - 80 - (infoLines.length - 1 - i1) * 22, 17);
        }
    }

    /**
     * Blinks the mail icon while there is unread mail: blinkTick runs 0 to 10 and the icon is
     * drawn for values 4 to 10, so 7 of every 11 frames.
     */
    private void drawMailIcon(Graphics graphics) {
        if (game.mainScreen.hasMail) {
            if (blinkTick > 3) {
                graphics.drawImage(game.dialog.mailImage, GameConfig.screenWidth - 2, 50, 24);
            }
            blinkTick++;
            if (blinkTick > 10) {
                blinkTick = 0;
            }
        }
    }

    /**
     * Paints by state. In state 100 the scene is drawn in layers: ground, NPCs, avatars, overlay,
     * then shade and interface. drawAvatars also sets hovered, so key handling depends on this
     * paint having run. Until the room is ready (stateChanged false) the loading screen is drawn
     * instead.
     */
    public final void paint(Graphics graphics) {
        switch (game.stateCode) {
            case 100:
                if (game.stateChanged) {
                    cityMap.drawScene(graphics, player, false);
                    cityMap.drawNpcs(graphics);
                    hovered = cityMap.drawAvatars(graphics);
                    cityMap.drawScene(graphics, player, true);
                    cityMap.drawShade(graphics);
                    drawSceneFrame(graphics);
                    cityMap.drawDoorArrows(graphics);
                    drawQuestTarget(graphics);
                    drawMailIcon(graphics);
                    cityMap.drawFade(graphics);
                    display.drawAll(graphics);
                    cityMap.drawFade(graphics);
                    return;
                }
                drawLoading(graphics);
                return;
            case 101:
                if (game.stateChanged) {
                    drawMap(graphics);
                }
                break;
            case 102:
                drawShop(graphics);
                return;
            case 103:
                cityMap.drawScene(graphics, player, false);
                cityMap.drawAvatars(graphics);
                cityMap.drawScene(graphics, player, true);
                drawSceneFrame(graphics);
                if (pendingAction == 1) {
                    drawQuestMenu(graphics);
                } else if (pendingAction == 2) {
                    drawDialogPanel(graphics);
                } else if (pendingAction == 4) {
                    // The reward panel returns its content height, which bounds scrolling in
                    // handleTaskKeys.
                    scroll[1] = drawQuestRewards(graphics, 47);
                }
                display.drawAll(graphics);
                return;
            case 104:
            case 105:
            case 139:
                cityMap.drawScene(graphics, player, false);
                cityMap.drawAvatars(graphics);
                cityMap.drawNpcs(graphics);
                cityMap.drawScene(graphics, player, true);
                drawSceneFrame(graphics);
                display.drawAll(graphics);
                return;
            default:
                break;
        }
    }

    /**
     * Runs state-entry work while the screen is active and not yet marked ready. State 100 calls
     * finishCityLoading every tick until it sets stateChanged itself; states 101 and 139 build
     * their view once and mark it ready at once.
     */
    public final void onShow() {
        if (game.currentScreen == this && !game.stateChanged) {
            switch (game.stateCode) {
                case 100:
                    finishCityLoading();
                    return;
                case 101:
                    enterCityMap();
                    game.stateChanged = true;
                    return;
                case 139:
                    openExchange();
                    game.stateChanged = true;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * One frame: keys first, then state entry, the attack cooldown, and, once the room is ready,
     * movement of everyone on the map, the periodic server sync, and the map effects.
     */
    public final void tick() {
        update();
        onShow();
        updateCooldown();
        if (game.stateChanged) {
            refreshMapObjects();
            sendPositionSync();
            for (int i = 0; i < cityMap.sprites.size(); i++) {
                PlayerCharacter entity;
                if ((entity = (PlayerCharacter) cityMap.sprites.elementAt(i)).kind == 5) {
                    updateEffect(entity);
                } else if (entity.kind == 1) {
                    spawnEffect(player);
                }
            }
            return;
        }
    }

    /**
     * Ignores keys until the current state is ready. A select or -7 key marks the scene dirty
     * before dispatching to the handler of the current state.
     */
    public final void update() {
        if (!game.stateChanged) {
            return;
        }
        if (game.isSelectKey(key) || key == -7) {
            cityMap.dirty = true;
        }
        switch (game.stateCode) {
            case 100:
                handleCityKeys();
                return;
            case 101:
                handleWorldMapKeys();
                return;
            case 102:
                handleShopKeys();
                return;
            case 103:
                handleTaskKeys();
                return;
            case 104:
                handlePlayerMenuKeys();
                return;
            case 105:
                handleNpcKeys();
                return;
            case 139:
                handleExchangeKeys();
                break;
            default:
                break;
        }
    }

    /**
     * Stores map, room and position as the place to come back to; enterRoute, the quest start
     * reply, the task-log entry and the periodic sync all call it.
     */
    public final void saveReturnPoint() {
        player.returnPoint[0] = player.mapIndex;
        player.returnPoint[1] = player.roomIndex;
        player.returnPoint[2] = player.anchorX;
        player.returnPoint[3] = player.anchorY;
    }

    /**
     * World-map keys. A pending prompt is handled first: in route mode its confirm checks the
     * required level of the area named by the route menu and enters that route; otherwise it
     * checks the toll and asks for travel with 72. Without a prompt, arrows move the cursor and
     * select asks for confirmation.
     */
    private void handleWorldMapKeys() {
        byte action;
        // The dialog's key index is 1 in route mode because the route menu takes index 1 there.
        // The returned action is -1 with no prompt; 2 carries out the prompt.
        if ((action = game.dialog.handleSelectKey(travelMode ? 1 : 0, key)) != -1) {
            if (action == 2) {
                if (travelMode) {
                    for (int i = 0; i < display.size(); i++) {
                        AnchoredWidget widget;
                        // The route list is found by widget type 3; its selected row indexes
                        // destMapIds and destRoomIds, which packet 60 built in the same order.
                        if ((widget = display.get(i)).getType() == 3) {
                            AnchoredWidget list = widget;
                            for (int k2 = 0; k2 < areas.length; k2++) {
                                if (areas[k2].name.equals(list.text)) {
                                    if (player.level < areas[k2].level) {
                                        game.dialog.showMessage(new StringBuffer("需要").append(areas[k2].level).append("级才能进入").toString(), true);
                                        return;
                                    }
                                    enterRoute(destMapIds[list.selected], destRoomIds[list.selected]);
                                    return;
                                }
                            }
                            return;
                        }
                    }
                    return;
                }
                if (player.energy < areas[destIndex].toll) {
                    game.dialog.showMessage(new StringBuffer("需要").append(areas[destIndex].toll).append("铜币,目前金钱不够").toString(), true);
                    return;
                }
                game.sendInt(72, destIndex);
                game.dialog.showConnecting();
            }
            return;
        }
        game.dialog.handleKeyPress(key);
        if (game.isSelectKey(key)) {
            if (areas != null) {
                // Only an unlocked area other than the current one gets a yes/no prompt; the
                // others show a plain notice.
                if (destIndex == player.mapIndex) {
                    game.dialog.showMessage(new StringBuffer("已经身处在").append(areas[destIndex].name).toString(), true);
                } else if (areas[destIndex].unlocked) {
                    game.dialog.showMessage(new StringBuffer("是否要移动到").append(mapNames[destIndex]).append("?").toString(), false);
                } else {
                    game.dialog.showMessage(new StringBuffer(String.valueOf(areas[destIndex].name)).append("未开启").toString(), true);
                }
            }
        } else if (game.isUpKey(key)) {
            // In route mode the cursor follows the route menu, which has already moved by
            // handleKeyPress, by matching its text to mapNames; otherwise up and down follow
            // columns 3 and 4 of mapTable, where -1 blocks the move.
            if (travelMode) {
                String selected = display.current().text;
                for (int i = 0; i < mapNames.length; i++) {
                    if (selected.equals(mapNames[i])) {
                        destIndex = i;
                        break;
                    }
                }
            } else if (mapTable[destIndex][3] != -1) {
                destIndex = mapTable[destIndex][3];
            }
        } else if (game.isDownKey(key)) {
            if (travelMode) {
                String selected = display.current().text;
                for (int i = 0; i < mapNames.length; i++) {
                    if (selected.equals(mapNames[i])) {
                        destIndex = i;
                        break;
                    }
                }
            } else if (mapTable[destIndex][4] != -1) {
                destIndex = mapTable[destIndex][4];
            }
        } else if (game.isLeftKey(key)) {
            if (!travelMode && mapTable[destIndex][5] != -1) {
                destIndex = mapTable[destIndex][5];
            }
        } else if (game.isRightKey(key)) {
            if (!travelMode && mapTable[destIndex][6] != -1) {
                destIndex = mapTable[destIndex][6];
            }
        } else if (key == -7) {
            game.stateCode = 100;
            bigMap = null;
            travelMode = false;
            resetCityMenu();
        }
        resetKey();
    }

    /**
     * Player menu (state 104) for the avatar in hovered. Chat and mail open their screens with the
     * name preset; team invite, attack, friend request and info lookup send 211, 182, 312 and 144
     * with the name passed through GameUtils.normalizeKey.
     */
    private void handlePlayerMenuKeys() {
        ScrollMenu menu = (ScrollMenu) display.get(0);
        byte action;
        if ((action = game.dialog.handleSelectKey(0, key)) != -1) {
            return;
        }
        key = game.dialog.handleKeyPress(key);
        if (game.isSelectKey(key)) {
            switch (menu.getSelected()) {
                case 0:
                    game.chatScreen.targetName = hovered.name;
                    game.setStateCode(41);
                    break;
                case 1:
                    returnToCity();
                    // Inviting is refused when the player is in a team without being its leader,
                    // when the target is already a member, or when two members are already listed.
                    if (player.rankIndex != 0 && !player.teamLeader.equals(player.name)) {
                        game.dialog.showMessage(new StringBuffer("只有").append(player.teamLeader).append("有权组人入队").toString(), true);
                        break;
                    }
                    if (TeamScreen.containsMember(player.teamMembers, hovered.name)) {
                        game.dialog.showMessage(new StringBuffer(String.valueOf(hovered.name)).append("已经在队伍中了").toString(), true);
                        break;
                    }
                    if (player.teamMembers.size() >= 2) {
                        game.dialog.showMessage("队伍已满", true);
                        break;
                    }
                    game.sendString(211, GameUtils.normalizeKey(hovered.name));
                    break;
                case 2:
                    // Attacks are refused for 60 seconds after lastDuelEndTime; see updateCooldown.
                    if (attackCooldown) {
                        returnToCity();
                        game.dialog.showMessage("这位壮士，冲动是魔鬼，先冷静60秒再继续你的恶行！", true);
                        break;
                    }
                    game.sendString(182, GameUtils.normalizeKey(hovered.name));
                    returnToCity();
                    break;
                case 3:
                    game.dialog.showConnecting();
                    game.sendString(312, GameUtils.normalizeKey(hovered.name));
                    break;
                case 4:
                    MailScreen.draftText = hovered.name;
                    game.setStateCode(113);
                    break;
                case 5:
                    game.dialog.showConnecting();
                    game.sendString(144, GameUtils.normalizeKey(hovered.name));
                    break;
                case 6:
                    returnToCity();
                    break;
                default:
                    break;
            }
        } else if (key == -7) {
            returnToCity();
        }
        resetKey();
    }

    /**
     * NPC menu (state 105). A confirmed prompt sends the pending bag upgrade (331) or heal (65).
     * Otherwise select pages through the NPC's speech and then hands focus back to the menu, or
     * acts on the chosen label; -7 closes the speech first, then the menu.
     */
    private void handleNpcKeys() {
        byte action;
        if ((action = game.dialog.handleSelectKey(0, key)) != -1) {
            if (action == 2) {
                if (bagUpgradePending) {
                    bagUpgradePending = false;
                    game.sendString(331, "");
                    game.dialog.showConnecting();
                    return;
                }
                if (healPending) {
                    healPending = false;
                    game.sendString(65, "");
                    game.dialog.showConnecting();
                }
            }
            return;
        }
        if (display.size() == 0) {
            return;
        }
        AnchoredWidget first = display.get(0);
        TypewriterText text = (TypewriterText) display.get(1);
        key = game.dialog.handleKeyPress(key);
        if (game.isSelectKey(key)) {
            if (text.enabled) {
                if (text.finished) {
                    text.enabled = false;
                    first.enabled = true;
                } else {
                    text.nextPage();
                }
            } else if (first.enabled) {
                handleReplyChoice(first.text);
            }
        } else if (key == -7) {
            if (text.enabled) {
                text.enabled = false;
                first.enabled = true;
            } else {
                returnToCity();
            }
        }
        resetKey();
    }

    /**
     * Quest screen keys (state 103); pendingAction says which step the screen is in. Prompts are
     * answered first: confirm starts (5), opens the dialog (1) or accepts (3); cancel returns to
     * the city and, from the description, still runs finishTask.
     */
    private void handleTaskKeys() {
        byte action;
        if ((action = game.dialog.handleSelectKey(0, key)) != -1) {
            if (action == 2) {
                if (pendingAction == 5) {
                    GameUtils.logMessage(new StringBuffer("激活任务:").append(currentQuest.id).toString());
                    player.mount = currentQuest;
                    display.removeAt(2);
                    display.removeAt(1);
                    // Ordinary quests start with 350; team and special quests send 382 with id and
                    // title instead.
                    if (currentQuest.taskType == 0) {
                        game.dialog.showConnecting();
                        game.sendInt(350, currentQuest.id);
                    } else {
                        game.sendString(382, new StringBuffer(String.valueOf(currentQuest.id)).append("|").append(currentQuest.title).toString());
                    }
                } else if (pendingAction == 1) {
                    game.dialog.showConnecting();
                    game.sendString(27, new StringBuffer("1|1|").append(currentQuest.id).append("|").toString());
                } else if (pendingAction == 3) {
                    game.dialog.showConnecting();
                    game.sendInt(349, currentQuest.id);
                    int found = 0;
                    for (int idx = 0; idx < player.guildMembers.size(); idx++) {
                        UnitState listed;
                        if ((listed = (UnitState) player.guildMembers.elementAt(idx)).id == currentQuest.id) {
                            found = 1;
                            break;
                        }
                    }
                    // A team quest not yet in the held list is offered for starting at once, and
                    // taskType is set to 0.
                    if (currentQuest.teamTask && found == 0) {
                        pendingAction = 5;
                        currentQuest.taskType = 0;
                        game.dialog.showMessage("是否接受此任务?", false);
                    }
                }
            } else if (action == 3) {
                if (pendingAction == 5) {
                    game.sendString(24, new StringBuffer("1|").append(player.mapIndex).append("|").append(player.roomIndex).toString());
                }
                returnToCity();
                if (pendingAction == 1) {
                    finishTask();
                }
            }
            resetKey();
            return;
        }
        AnchoredWidget first = display.get(0);
        // Only the quest list (step 0) moves with the key; later steps use up and down to scroll
        // instead.
        if (pendingAction == 0) {
            game.dialog.handleKeyPress(key);
        }
        if (game.isSelectKey(key)) {
            if (first.enabled) {
                first.enabled = false;
                game.dialog.showConnecting();
                // The selected row's id comes from questLines at row * 2. Ordinary quests fetch
                // details with 342; the others go straight to their dialog with 27.
                currentQuest.id = UiBuilder.parseIntSafe(questLines[first.selected * 2]);
                if (currentQuest.taskType == 0) {
                    GameUtils.logMessage(new StringBuffer("查询任务信息:").append(questLines[first.selected * 2]).toString());
                    game.sendString(342, questLines[first.selected * 2]);
                } else {
                    game.sendString(27, new StringBuffer("1|1|").append(currentQuest.id).append("|").toString());
                }
            } else if (pendingAction == 1) {
                game.dialog.showMessage("是否要查看任务对话?", false);
                if (display.current().getType() == 11) {
                    OptionPopup popup;
                    (popup = (OptionPopup) display.current()).scrolling = false;
                }
                display.removeAt(1);
            } else if (pendingAction == 4) {
                // applyQuestReward always returns true here, so closing the reward screen always
                // clears the task and refreshes the log (341).
                if (applyQuestReward()) {
                    game.keyHandler.showTaskHint(player.mount.id);
                    player.guildMembers.removeElement(currentQuest);
                    player.mount = null;
                    currentQuest.reset();
                    game.sendString(341, "");
                    GameUtils.logMessage("清除任务数据");
                }
                returnToCity();
            } else if (pendingAction == 2) {
                TypewriterText tw;
                if ((tw = (TypewriterText) display.current()).finished) {
                    if (rowIndex + 1 < dialogOptions.length) {
                        rowIndex++;
                        tw.setText(dialogOptions[rowIndex][2]);
                    } else {
                        finishTask();
                    }
                } else {
                    tw.nextPage();
                }
            }
            resetKey();
            return;
        }
        if (game.isDownKey(key)) {
            if (pendingAction != 1 && pendingAction != 4) {
                resetKey();
                return;
            }
            // Scrolling stops 150 pixels before the end of the content: with scroll[1] at 300,
            // scroll[0] can go down to -150 in steps of 5 and back up to 0.
            if (scroll[1] > 0 && scroll[0] > -scroll[1] + 150) {
                scroll[0] -= 5;
                return;
            }
        } else if (game.isUpKey(key)) {
            if (pendingAction != 1 && pendingAction != 4) {
                resetKey();
                return;
            }
            if (scroll[1] > 0 && scroll[0] < 0) {
                scroll[0] += 5;
                return;
            }
        } else if (key == -7) {
            if (first.enabled) {
                returnToCity();
            } else if (pendingAction == 4) {
                if (applyQuestReward()) {
                    game.keyHandler.showTaskHint(player.mount.id);
                    player.guildMembers.removeElement(currentQuest);
                    player.mount = null;
                    currentQuest.reset();
                    game.sendString(341, "");
                    GameUtils.logMessage("清除任务数据");
                } else {
                    GameUtils.logMessage("交任务失败");
                }
                returnToCity();
            } else if (player.mount != null) {
                returnToCity();
            } else {
                first.enabled = true;
                display.select(0);
                display.removeAt(2);
                display.removeAt(1);
                pendingAction = 0;
            }
            resetKey();
        }
    }

    /**
     * Ends the quest dialog. A completed quest is handed in with 30; otherwise the dialog widgets
     * are removed and the player is asked to accept it (pendingAction 3) or, for team and special
     * quests, to start it (pendingAction 5).
     */
    private void finishTask() {
        if (currentQuest.completed) {
            GameUtils.logMessage(new StringBuffer("交任务:").append(currentQuest.id).toString());
            display.removeAt(2);
            display.removeAt(1);
            dialogOptions = null;
            game.sendInt(30, currentQuest.id);
            game.dialog.showConnecting();
            return;
        }
        display.removeAt(2);
        display.removeAt(1);
        dialogOptions = null;
        rowIndex = 0;
        game.stateCode = 103;
        if (currentQuest.taskType == 0) {
            game.dialog.showMessage("是否接受此任务?", false);
            pendingAction = 3;
            return;
        }
        game.dialog.showMessage("是否要开始此团队任务?", false);
        pendingAction = 5;
    }

    /**
     * Shop keys (state 102) with list, options and quantity picker at display indexes 0 to 2. A
     * confirmed prompt sells with 253 or buys with 51 after InventoryScreen.hasRoom checks the
     * bag; an item not yet in the info cache is looked up with 329 first.
     */
    private void handleShopKeys() {
        ScrollMenu menu = (ScrollMenu) display.get(0);
        AnchoredWidget options = display.get(1);
        QuantityPicker picker = (QuantityPicker) display.get(2);
        byte action = game.dialog.handleSelectKey(0, key);
        int i = 0;
        if (action != -1) {
            if (action == 2) {
                game.dialog.showConnecting();
                lastSelection = menu.selected;
                if (sellMode) {
                    game.sendString(253, new StringBuffer("2|").append(menu.selected).append("|").append(picker.selected).toString());
                } else if (InventoryScreen.hasRoom(player.bagItems, UiBuilder.parseIntSafe(itemData[menu.selected * 8]), picker.selected, player.bagSize, singleItemShop)) {
                    if (!game.mainScreen.hasItemInfo(itemData[menu.selected * 8])) {
                        picker.enabled = false;
                        game.sendString(329, itemData[menu.selected * 8]);
                        itemsReady = false;
                    }
                    game.dialog.showConnecting();
                    game.sendString(51, new StringBuffer(String.valueOf(itemData[menu.selected * 8])).append("|").append(picker.selected).toString());
                } else {
                    game.dialog.resetSelection(0);
                    game.dialog.showMessage("背包空间不足", true);
                }
            }
            resetKey();
            return;
        }
        key = game.dialog.handleKeyPress(key);
        if (game.isSelectKey(key)) {
            if (options.enabled) {
                switch (options.selected) {
                    case 0:
                        options.enabled = false;
                        picker.enabled = true;
                        if (sellMode) {
                            // Item types 5004 to 5024 are refused for sale. A single item skips
                            // the picker and goes straight to the sale prompt.
                            if (player.bagItems[menu.getSelected()].type >= 5004 && player.bagItems[menu.getSelected()].type <= 5024) {
                                game.dialog.showMessage("礼品不可卖出", true);
                                picker.enabled = false;
                                resetKey();
                            } else if (player.bagItems[menu.getSelected()].stackSize == 1) {
                                picker.enabled = false;
                                picker.selected = 1;
                                // The unit price is the price cell minus its two-character
                                // currency suffix: "120 铜" with quantity 3 gives 360.
                                int total = Integer.parseInt(menu.getCell(menu.selected, 1).substring(0, menu.getCell(menu.selected, 1).length() - 2)) * picker.selected;
                                game.dialog.showMessage(new StringBuffer("卖出").append(picker.selected).append("个").append(menu.text).append("共收入").append(total).append("铜币,是否继续?").toString(), false);
                            } else {
                                picker.setRange(1, player.bagItems[menu.getSelected()].stackSize);
                            }
                        } else {
                            if (singleItemShop) {
                                picker.selected = 1;
                                int total = Integer.parseInt(menu.getCell(menu.selected, 1).substring(0, menu.getCell(menu.selected, 1).length() - 2)) * picker.selected;
                                int ok = 1;
                                if (goldCurrency) {
                                    if (player.goldCoins < total) {
                                        game.dialog.showMessage(new StringBuffer("共需要花费").append(total).append("金币,目前金币不足").toString(), true);
                                        ok = 0;
                                    }
                                } else if (player.energy < total) {
                                    game.dialog.showMessage(new StringBuffer("共需要花费").append(total).append("铜币,目前铜币不足").toString(), true);
                                    ok = 0;
                                }
                                if (ok != 0) {
                                    String costs = "";
                                    // The prompt lists every non-zero price column times the
                                    // quantity, so an item costing 10 copper and 2 gold, bought
                                    // twice, reads 20 copper and 4 gold.
                                    if (!itemData[menu.selected * 8 + 2].equals("0")) {
                                        costs = new StringBuffer(String.valueOf(costs)).append(UiBuilder.parseIntSafe(itemData[menu.selected * 8 + 2]) * picker.selected).append("铜币").toString();
                                    }
                                    if (!itemData[menu.selected * 8 + 3].equals("0")) {
                                        costs = new StringBuffer(String.valueOf(costs)).append(UiBuilder.parseIntSafe(itemData[menu.selected * 8 + 3]) * picker.selected).append("金币").toString();
                                    }
                                    if (!itemData[menu.selected * 8 + 4].equals("0")) {
                                        costs = new StringBuffer(String.valueOf(costs)).append(UiBuilder.parseIntSafe(itemData[menu.selected * 8 + 4]) * picker.selected).append("公会积分").toString();
                                    }
                                    game.dialog.showMessage(new StringBuffer("是否要花费").append(costs).append("购买").append(picker.selected).append("个").append(menu.text).append("?").toString(), false);
                                }
                                picker.enabled = false;
                                resetKey();
                            }
                            picker.setRange(1, 99);
                        }
                        picker.setPosition(GameConfig.screenWidth >> 1, 100);
                        picker.setAnchor(17);
                        display.select(2);
                        resetKey();
                        break;
                    case 1:
                        options.enabled = false;
                        game.dialog.showConnecting();
                        itemsReady = true;
                        if (sellMode) {
                            ItemTemplate item = player.bagItems[menu.getSelected()];
                            game.inventoryScreen.showItemInfo(item.durability, new StringBuffer("system").append(game.mainScreen.getItemRecord(item.type)).toString(), item.bindState);
                            break;
                        }
                        game.sendString(329, itemData[menu.selected * 8]);
                        break;
                    default:
                        break;
                }
                resetKey();
            } else if (picker.enabled) {
                String costText;
                int total = Integer.parseInt((costText = menu.getCell(menu.selected, 1)).substring(0, costText.length() - 2)) * picker.selected;
                if (sellMode) {
                    game.dialog.showMessage(new StringBuffer("卖出").append(picker.selected).append("个").append(menu.text).append("共收入").append(total).append("铜币,是否继续?").toString(), false);
                } else {
                    int ok = 1;
                    if (goldCurrency) {
                        if (player.goldCoins < total) {
                            game.dialog.showMessage(new StringBuffer("共需要花费").append(total).append("金币,目前金币不足").toString(), true);
                            ok = 0;
                        }
                    } else if (player.energy < total) {
                        game.dialog.showMessage(new StringBuffer("共需要花费").append(total).append("铜币,目前铜币不足").toString(), true);
                        ok = 0;
                    }
                    if (ok != 0) {
                        String costs = "";
                        if (!itemData[menu.selected * 8 + 2].equals("0")) {
                            costs = new StringBuffer(String.valueOf(costs)).append(UiBuilder.parseIntSafe(itemData[menu.selected * 8 + 2]) * picker.selected).append("铜币").toString();
                        }
                        if (!itemData[menu.selected * 8 + 3].equals("0")) {
                            costs = new StringBuffer(String.valueOf(costs)).append(UiBuilder.parseIntSafe(itemData[menu.selected * 8 + 3]) * picker.selected).append("金币").toString();
                        }
                        if (!itemData[menu.selected * 8 + 4].equals("0")) {
                            costs = new StringBuffer(String.valueOf(costs)).append(UiBuilder.parseIntSafe(itemData[menu.selected * 8 + 4]) * picker.selected).append("公会积分").toString();
                        }
                        game.dialog.showMessage(new StringBuffer("是否要花费").append(costs).append("购买").append(picker.selected).append("个").append(menu.text).append("?").toString(), false);
                    }
                }
                picker.enabled = false;
            } else if (menu.getCount() > 0) {
                game.dialog.toggleCheck(1);
            }
        } else if (key == -7) {
            if (options.enabled) {
                options.enabled = false;
                display.select(0);
            } else if (picker.enabled) {
                picker.enabled = false;
                display.select(0);
            } else {
                itemData = null;
                returnToCity();
            }
            resetKey();
        }
        clearKeyIf(display.current().getType() != 10);
    }

    /**
     * Gold-to-copper exchange (state 139) using the picker from openExchange. Select asks for
     * confirmation at 100 copper per gold, so 5 gold gives 500 copper; the confirm sends 254 with
     * the gold amount and cancel reactivates the picker.
     */
    private void handleExchangeKeys() {
        byte action = game.dialog.handleSelectKey(0, key);
        AnchoredWidget picker = display.get(0);
        if (action != -1) {
            if (action == 2) {
                game.sendInt(254, picker.selected);
                game.dialog.showConnecting();
            } else if (action == 3) {
                game.dialog.resetSelection(0);
                picker.enabled = true;
            }
            resetKey();
        }
        game.dialog.handleKeyPress(key);
        if (!game.isSelectKey(key) && key != 53) {
            if (key == -7) {
                if (picker.enabled) {
                    returnToCity();
                }
                resetKey();
            }
            return;
        }
        if (picker.enabled) {
            picker.enabled = false;
            game.dialog.showMessage(new StringBuffer("是否用").append(picker.selected).append("金币兑换").append(picker.selected * 100).append("铜币?").toString(), false);
        }
        resetKey();
    }

    /**
     * City keys (state 100), with the main menu, the city list and the submenu at display indexes
     * 0, 1 and 2 as resetCityMenu adds them. A confirmed prompt either sends the GM request or
     * quits.
     */
    private void handleCityKeys() {
        byte action;
        if ((action = game.dialog.handleSelectKey(0, key)) != -1) {
            if (action == 2) {
                if (gmRequestPending) {
                    gmRequestPending = false;
                    game.sendString(76, "");
                    game.dialog.showMessage("向GM的请求已经发出", true);
                    return;
                }
                // When the player is on a map from 1 to 45 with a room, map, room and position are
                // sent with 8 before the game leaves for state 0; otherwise it goes to state 4.
                if (player.mapIndex > 0 && player.roomIndex != 0 && player.mapIndex <= 45) {
                    game.sendString(8, new StringBuffer(String.valueOf(player.mapIndex)).append("|").append(player.roomIndex).append("|").append(player.anchorX).append("|").append(player.anchorY).toString());
                    // The login form drops the connection when shown, so it opens on reply 7
                    // (the online time), which the login screen takes from here.
                    game.mainScreen.releaseResources();
                    game.setState(0);
                    return;
                }
                game.mainScreen.releaseResources();
                game.setStateCode(4);
            }
            return;
        }
        if (display.size() == 0) {
            return;
        }
        AnchoredWidget first = display.get(0);
        ScrollMenu third = (ScrollMenu) display.get(2);
        AnchoredWidget second = display.get(1);
        game.dialog.handleKeyPress(key);
        // Digit shortcuts by MIDP key code: 49 ('1') opens state 15, 51 ('3') the chat, 55 ('7')
        // uses a heal item, 57 ('9') the quest log; 48 and 42 are swallowed and 35 ('#') toggles
        // debugView.
        if (key == 49) {
            game.setStateCode(15);
            resetKey();
            return;
        }
        if (key == 51) {
            game.setStateCode(40);
            resetKey();
            return;
        }
        if (key == 55) {
            useHealItem();
            resetKey();
            return;
        }
        if (key == 57) {
            game.setStateCode(110);
            if (game.taskScreen != null) {
                game.taskScreen.autoMode = true;
            }
            resetKey();
            return;
        }
        if (key == 48) {
            resetKey();
            return;
        }
        if (key == 42) {
            resetKey();
            return;
        }
        if (key == 35) {
            debugView = !debugView;
            resetKey();
            return;
        }
        if (!game.isUpKey(key) && !game.isDownKey(key)) {
            if (!game.isLeftKey(key) && !game.isRightKey(key)) {
                if (!game.isSelectKey(key) && key != 53) {
                    // -7 toggles the main menu. Reopening restores lastTab and shows the submenu
                    // for tabs 0 (profile) and 2 (social), placed 126 or 72 pixels above the
                    // bottom edge to sit beside its tab.
                    if (key == -7) {
                        if (!first.enabled) {
                            player.setAction(0);
                            first.selected = lastTab;
                            first.enabled = true;
                            if (first.selected != 0 && first.selected != 2) {
                                third.enabled = false;
                            } else {
                                third.setItems(first.selected == 0 ? profileMenu : socialMenu);
                                third.setPosition(third.originX, first.selected == 0 ? GameConfig.screenHeight - 3 - 126 : GameConfig.screenHeight - 3 - 72);
                                third.enabled = true;
                            }
                        } else {
                            display.select(0);
                            lastTab = first.selected;
                            second.enabled = false;
                            first.enabled = false;
                            third.enabled = false;
                        }
                        resetKey();
                        return;
                    }
                    if (!first.enabled && !second.enabled) {
                        handleDirection();
                    }
                    return;
                }
                if (second.enabled) {
                    second.enabled = false;
                    if ((second.selected >= 9 || second.selected <= 10) && second.selected != player.mapIndex) {
                        game.dialog.showConnecting();
                        travelTo(second.selected, 1, true);
                    }
                } else if (first.enabled) {
                    int i = 0;
                    if (third.visible) {
                        // With the submenu showing, its row goes to openMenuEntry as tab 1
                        // (profile, from main tab 0) or tab 2 (social).
                        int tab = first.selected == 0 ? 1 : 2;
                        first.enabled = false;
                        openMenuEntry(tab, display.current().selected);
                    } else if (first.selected != 0 && first.selected != 2) {
                        first.enabled = false;
                        openMenuEntry(0, display.current().selected);
                    } else {
                        display.select(2);
                    }
                } else if (hovered != null) {
                    player.setAction(0);
                    switch (hovered.kind) {
                        case 2:
                            openPlayerMenu();
                            break;
                        case 3: {
                            UnitState task;
                            Behavior npc;
                            // Talking to an active NPC hands in the held quest when the quest is
                            // completed or is a find goal (type 4) aimed at this NPC's caption;
                            // any other NPC opens its action menu.
                            if ((task = player.mount) != null && (task.goal[0] == 4 && task.goal[1] == UiBuilder.parseIntSafe(hovered.caption) || task.completed)
                                    && (npc = (Behavior) hovered).active) {
                                game.dialog.showConnecting();
                                GameUtils.logMessage(new StringBuffer("完成任务").append(player.mount.id).toString());
                                reportQuestResult();
                                resetKey();
                                return;
                            }
                            showNpcDialog();
                            break;
                        }
                        default:
                            break;
                    }
                } else if (key == -6) {
                    game.setStateCode(138);
                }
                resetKey();
                return;
            }
            if (first.enabled) {
                if (third.enabled) {
                    if (first.visible) {
                        display.select(2);
                    } else {
                        display.select(0);
                    }
                }
                resetKey();
                return;
            }
            handleDirection();
            return;
        }
        // Up and down with the main menu open rebuild the submenu for the newly selected tab.
        if (first.enabled) {
            if (first.visible) {
                if (first.selected != 0 && first.selected != 2) {
                    third.enabled = false;
                } else {
                    third.setItems(first.selected == 0 ? profileMenu : socialMenu);
                    third.setPosition(third.originX, first.selected == 0 ? GameConfig.screenHeight - 3 - 126 : GameConfig.screenHeight - 3 - 72);
                    third.enabled = true;
                }
            }
            resetKey();
            return;
        }
        handleDirection();
    }

    /**
     * When cityMap.tryStep returns true for a horizontal key, the world map opens in route mode
     * and asks for routes from this map and room with 60.
     */
    private void tryMoveOrOpen() {
        if (cityMap.tryStep(key, player, false) && (game.isLeftKey(key) || game.isRightKey(key) && !travelMode)) {
            travelMode = true;
            game.setStateCode(101);
            game.sendString(60, new StringBuffer(String.valueOf(player.mapIndex)).append("|").append(player.roomIndex).append("|").append(0).toString());
            game.dialog.showConnecting();
            resetKey();
        }
    }

    /**
     * Walking: vertical keys use action 2 and horizontal ones action 1, with facing 2 up, 3 down,
     * 0 left and 1 right; the key value -100 returns the player to action 0.
     */
    private void handleDirection() {
        if (game.isUpKey(key)) {
            player.setAction(2);
            player.setFacing(2);
            tryMoveOrOpen();
        } else if (game.isDownKey(key)) {
            player.setAction(2);
            player.setFacing(3);
            tryMoveOrOpen();
        } else if (game.isLeftKey(key)) {
            player.setAction(1);
            player.setFacing(0);
            tryMoveOrOpen();
        } else if (game.isRightKey(key)) {
            player.setAction(1);
            player.setFacing(1);
            tryMoveOrOpen();
        } else if (key == -100) {
            player.setAction(0);
        }
    }

    /**
     * Applies the reward of player.mount locally: copper added, rewardMerit added to merit, rewardExp
     * added to exp. Level is only ever raised, and the server is told with 52. officialRank
     * is overwritten, not added to.
     */
    private boolean applyQuestReward() {
        returnToCity();
        // Hand-in markers are cleared because the quest they point to is done.
        for (int i = 0; i < cityMap.npcs.size(); i++) {
            Behavior npc;
            (npc = (Behavior) cityMap.npcs.elementAt(i)).active = false;
        }
        if (player.mount.rewardCopper > 0) {
            player.energy += player.mount.rewardCopper;
        }
        player.merit += player.mount.rewardMerit;
        player.exp += player.mount.rewardExp;
        if (player.mount.rewardLevel > player.level) {
            player.level = player.mount.rewardLevel;
            game.sendInt(52, player.level);
            game.keyHandler.showLevelUp(player.level);
        }
        player.officialRank = player.mount.rewardRank;
        player.guildMembers.removeElement(player.mount);
        return true;
    }

    /**
     * Opens a menu entry. i is the tab (0 main menu, 1 profile submenu, 2 social submenu) and i1
     * its row; main rows 0 and 2 do nothing because those tabs open submenus instead.
     */
    private void openMenuEntry(int i, int i1) {
        if (i == 0) {
            switch (i1) {
                case 0:
                    return;
                case 1:
                    game.setStateCode(40);
                    return;
                case 2:
                    return;
                case 3:
                    game.setStateCode(110);
                    game.taskScreen.autoMode = true;
                    saveReturnPoint();
                    return;
                case 4:
                    game.setStateCode(10);
                    return;
                case 5:
                    game.setStateCode(21);
                    return;
                case 6:
                    game.setStateCode(9);
                    return;
                case 7:
                    // With gmChatOpen set, the GM entry opens its screen. Otherwise a request is
                    // confirmed first and sent with 76.
                    if (gmChatOpen) {
                        game.setStateCode(47);
                        return;
                    }
                    gmRequestPending = true;
                    game.dialog.showMessage("向GM发达请求信息,需要等待GM的回复,是否继续?", false);
                    return;
                case 8:
                    game.setStateCode(115);
                    return;
                case 9:
                    // Clearing the GM flag routes the following confirm to the quit path in
                    // handleCityKeys.
                    gmRequestPending = false;
                    game.dialog.showMessage("是否要退出游戏?", false);
                    break;
                default:
                    break;
            }
            return;
        }
        if (i == 1) {
            switch (i1) {
                case 0:
                    game.setStateCode(19);
                    return;
                case 1:
                    game.setStateCode(137);
                    return;
                case 2:
                    game.mainScreen.hasMail = false;
                    MailScreen.folder = 2;
                    game.setStateCode(112);
                    break;
                default:
                    break;
            }
            return;
        }
        if (i == 2) {
            switch (i1) {
                case 0:
                    game.friendsScreen.listType = 0;
                    game.setStateCode(50);
                    return;
                case 1:
                    game.setStateCode(106);
                    game.teamScreen.autoMode = true;
                    return;
                case 2:
                    game.friendsScreen.listType = 1;
                    game.setStateCode(50);
                    return;
                case 3:
                    // An empty guild name means no guild, so the guild screen is not opened.
                    if (player.guildName.length() == 0) {
                        returnToCity();
                        game.dialog.showMessage("目前你没有公会", true);
                        return;
                    }
                    game.setStateCode(75);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Bag upgrade prompt: 15 to 20 slots costs 20 gold, 20 to 25 costs 50 and 25 to 30 costs 200,
     * the same prices case 331 takes off. A size of 30 or too little gold shows a notice;
     * otherwise bagUpgradePending is set so the confirm in handleNpcKeys sends 331.
     */
    private void showBagUpgradePrompt() {
        String line1 = "";
        String line2 = "";
        if (player.bagSize == 30) {
            line1 = "背包已经是最大强化";
        }
        switch (player.bagSize) {
            case 15:
                if (player.goldCoins < 20) {
                    line1 = "至少需要20金币";
                    break;
                }
                line2 = "是否要花20金币,升级背包容量到20格";
                break;
            case 20:
                if (player.goldCoins < 50) {
                    line1 = "至少需要50金币";
                    break;
                }
                line2 = "是否要花50金币,升级背包容量到25格";
                break;
            case 25:
                if (player.goldCoins < 200) {
                    line1 = "至少需要200金币";
                    break;
                }
                line2 = "是否要花200金币,升级背包容量到30格";
                break;
            default:
                break;
        }
        if (line1.length() == 0) {
            bagUpgradePending = true;
            healPending = false;
            game.dialog.showMessage(line2, false);
            return;
        }
        game.dialog.showMessage(line1, true);
    }

    /**
     * NPC menu choice. The label is looked up in actionMenuItems, so the case number is the action
     * code from Behavior.getMenuCodes. Cases that only return have no action here.
     */
    private void handleReplyChoice(String text) {
        int index;
        switch (index = GameUtils.indexOf(text, actionMenuItems)) {
            // Talk: the menu is disabled while the NPC's speech is fetched with 25.
            case 0:
                display.get(0).enabled = false;
                game.dialog.showConnecting();
                game.sendString(25, new StringBuffer("1|").append(hovered.caption).toString());
                return;
            // Quest lists are refused while a quest is held; the same rule applies to team quests
            // in case 26.
            case 1:
                if (player.mount != null) {
                    game.dialog.showMessage("正在做任务中,不可再接", true);
                    return;
                }
                game.dialog.showConnecting();
                game.sendString(28, new StringBuffer("1|").append(hovered.caption).toString());
                return;
            case 2:
                return;
            case 3:
                returnToCity();
                return;
            case 4:
                return;
            case 5:
                game.setStateCode(70);
                return;
            case 6:
                game.setStateCode(71);
                return;
            case 7:
            // Both shop labels open the goods list with the NPC caption (31).
            case 10:
                sellMode = false;
                game.dialog.showConnecting();
                game.sendString(31, hovered.caption);
                return;
            case 8:
                game.sendString(385, hovered.caption);
                game.dialog.showConnecting();
                return;
            case 9:
                return;
            // Selling needs a current bag. When waitingBag says it is out of date, the bag is
            // reloaded and openShopPending lets the 321 reply open the sell list.
            case 11:
                sellMode = true;
                soldItem = false;
                openShopPending = true;
                if (game.inventoryScreen.waitingBag) {
                    itemListType = 2;
                    game.sendString(321, "2");
                    game.dialog.showConnecting();
                    return;
                }
                openShopPending = false;
                openSellMenu();
                return;
            case 12:
                game.setStateCode(91);
                return;
            // Bank: the inventory screen is switched to bank mode in the city before it opens.
            case 13:
                game.inventoryScreen.hasBank = true;
                game.inventoryScreen.inCity = true;
                game.inventoryScreen.noTrade = false;
                game.setStateCode(16);
                return;
            case 14:
                return;
            case 15:
                showBagUpgradePrompt();
                return;
            case 16:
                return;
            case 17:
                return;
            case 18:
                return;
            case 19:
                return;
            case 20:
                game.setStateCode(21);
                return;
            // Leaving by road opens the route list for this NPC; the caption goes as the third
            // field where a room-edge exit sends 0.
            case 21:
                travelMode = true;
                game.setStateCode(101);
                game.sendString(60, new StringBuffer(String.valueOf(player.mapIndex)).append("|").append(player.roomIndex).append("|").append(hovered.caption).toString());
                game.dialog.showConnecting();
                return;
            // City travel opens the world map without route mode and asks for unlock data with 59.
            case 22:
                travelMode = false;
                game.setStateCode(101);
                game.sendString(59, "");
                game.dialog.showConnecting();
                return;
            case 23:
                return;
            case 24:
                game.setStateCode(9);
                return;
            case 25:
                game.setStateCode(60);
                return;
            case 26:
                if (player.mount != null) {
                    game.dialog.showMessage("正在做任务中,不可再接", true);
                    return;
                }
                game.sendString(381, hovered.caption);
                game.dialog.showConnecting();
                return;
            // From level 11 the heal costs one copper per missing hit point and is confirmed
            // first: max 500 with 320 left costs 180. Lower levels are healed with 65 at once.
            case 27:
                if (player.level >= 11) {
                    healPending = true;
                    bagUpgradePending = false;
                    int cost = player.getMaxHp() - player.currentHp;
                    game.dialog.showMessage(new StringBuffer("你是否花费").append(cost).append("铜币，回复").append(cost).append("生命").toString(), false);
                    return;
                }
                game.sendString(65, "");
                game.dialog.showConnecting();
                return;
            case 28:
                game.sendString(74, "");
                game.dialog.showConnecting();
                return;
            // The exchange screen opens only when the player holds gold, since its picker ranges
            // from 1 to goldCoins.
            case 29:
                if (player.goldCoins <= 0) {
                    game.dialog.showMessage("目前身上没有金币", true);
                    return;
                }
                game.setStateCode(139);
                break;
            default:
                break;
        }
    }

    /**
     * Daily prize reply. On status 1 the items come in groups of 5: type, name, colour index, icon
     * and count. They are shown in a popup whose first row is the header without icon, so 11
     * fields make 2 items and arrays of 3. Returns true only on success; status 0 shows the reason
     * from field 1.
     */
    public final boolean handleReward(String text) {
        boolean handled = false;
        String[] parts;
        if (UiBuilder.parseIntSafe((parts = UiBuilder.splitString(text.substring(6), '|'))[0]) == 1) {
            handled = true;
            Vector lines;
            (lines = new Vector()).addElement("恭喜您获取奖励物品");
            int count;
            int[] icons = new int[(count = (parts.length - 1) / 5) + 1];
            int[] colors = new int[count + 1];
            icons[0] = -1;
            colors[0] = 0;
            int idx = 1;
            int slot = 1;
            while (idx < parts.length) {
                icons[slot] = UiBuilder.parseIntSafe(parts[idx + 3]);
                colors[slot] = ItemTemplate.bindOutlineColors[UiBuilder.parseIntSafe(parts[idx + 2])];
                lines.addElement(new StringBuffer(String.valueOf(parts[idx + 1])).append(" X ").append(parts[idx + 4]).toString());
                // Item types not yet known are looked up so later screens have their details.
                if (!game.mainScreen.hasItem(UiBuilder.parseIntSafe(parts[idx]))) {
                    game.sendString(329, parts[idx]);
                }
                idx += 5;
                slot++;
            }
            OptionPopup popup;
            (popup = new OptionPopup(null, "", 0, GameConfig.screenWidth - 20)).setPosition(GameConfig.screenWidth >> 1, 78);
            popup.setItems(UiBuilder.vectorToStrings(lines, 1, true), 130);
            popup.setWidth(164);
            popup.confirmIcon = game.dialog.iconImage;
            popup.useColors = true;
            popup.itemColors = colors;
            popup.wrapText(164, 230);
            popup.itemIcons = icons;
            display.add(popup);
            return handled;
        }
        if (UiBuilder.parseIntSafe(parts[0]) == 0) {
            switch (UiBuilder.parseIntSafe(parts[1])) {
                case 1:
                    game.dialog.showMessage("今日已经拿取奖品", true);
                    break;
                case 2:
                    game.dialog.showMessage("背包中奖励物品已到上限", true);
                    break;
                case 3:
                    game.dialog.showMessage("背包没有足够的空间", true);
                    break;
                case 4:
                    game.dialog.showMessage("角色等级不够", true);
                    break;
                default:
                    break;
            }
        }
        return handled;
    }

    /**
     * Every code from Behavior.getMenuCodes must index actionMenuItems (0 to 29).
     */
    private String[] getActionLabels(Behavior npc) {
        int[] codes;
        String[] labels = new String[(codes = Behavior.getMenuCodes(npc)).length];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = actionMenuItems[codes[i]];
        }
        return labels;
    }

    /**
     * Rebuilds the three city widgets. Their order, main menu, city list, submenu, is the display
     * index order handleCityKeys relies on, and the city list starts disabled.
     */
    private void resetCityMenu() {
        display.clear();
        ScrollMenu left = game.dialog.newOptionList(mainMenuItems, null, GameConfig.screenWidth - 3, GameConfig.screenHeight - 3, 40, true);
        ScrollMenu right = game.dialog.newOptionList(profileMenu, null, GameConfig.screenWidth - 3 - 78, GameConfig.screenHeight - 3, 40, true);
        ScrollMenu center = game.dialog.newOptionList(mapNames, "选择城市", GameConfig.screenWidth >> 1, 70, 17, false);
        left.firstRow = 0;
        center.visible3 = true;
        center.enabled = false;
        display.add(left);
        display.add(center);
        display.add(right);
    }

    /**
     * The picker ranges from 1 to the gold held, so the exchange can never ask for more than the
     * player has.
     */
    private void openExchange() {
        game.dialog.loadLayout(139);
        game.stateCode = 139;
        QuantityPicker picker = (QuantityPicker) display.current();
        AnchoredWidget widget = picker;
        picker.setRange(1, player.goldCoins);
        widget.setPosition(20, 120);
        widget.enabled = true;
    }

    /**
     * Builds the world-map nodes from mapTable and mapNames; unlock state, toll and level stay at
     * their defaults until packets 59 and 60 fill them. The cursor starts on the current map.
     */
    private void enterCityMap() {
        int[][] table = this.mapTable;
        areas = new Area[table.length];
        for (int i1 = 0; i1 < areas.length; i1++) {
            areas[i1] = new Area();
            areas[i1].name = mapNames[i1];
            areas[i1].x = table[i1][1];
            areas[i1].y = table[i1][2];
            areas[i1].links = new int[table[i1].length - 7];
            for (int j = 0; j < areas[i1].links.length; j++) {
                areas[i1].links[j] = table[i1][7 + j];
            }
        }
        display.clear();
        nodeImages = GameUtils.loadImages("/img/city/map", 2);
        destIndex = player.mapIndex;
        Label label;
        (label = game.dialog.newLabel("地图", GameConfig.screenWidth / 2, 5, 17, Label.defaultStyle)).frameHeight = 0;
        display.add(label);
        bigMap = GameUtils.loadImage("/img/city/bigmap.png");
    }

    /**
     * Opens the NPC menu (state 105) with that NPC's action labels, centred in a 200-pixel band
     * starting at 48: a menu 120 pixels tall sits at 88. The speech box below stays disabled until
     * text arrives with 25.
     */
    private void showNpcDialog() {
        game.stateCode = 105;
        Behavior npc = (Behavior) hovered;
        ScrollMenu menu = game.dialog.newOptionList(getActionLabels(npc), null, GameConfig.screenWidth / 2, 50, 17, true);
        AnchoredWidget widget = menu;
        menu.firstRow = 0;
        widget.setPosition(GameConfig.screenWidth / 2, 48 + (200 - widget.height) / 2);
        widget.enabled = true;
        TypewriterText text;
        (text = new TypewriterText("", false)).visible2 = false;
        text.colors2[0] = 16563317;
        text.indicatorImages = game.dialog.sheetImages;
        text.showIndicator = true;
        text.setAnchor(20);
        text.setPosition(2, GameConfig.screenHeight - 72);
        text.enabled = false;
        display.clear();
        display.add(widget);
        display.add(text);
    }

    /**
     * Turns the other avatar towards the player and opens the player menu (state 104).
     */
    private void openPlayerMenu() {
        display.clear();
        DragSprite avatar;
        (avatar = (DragSprite) hovered).updateFacing(player);
        ScrollMenu menu;
        (menu = game.dialog.newOptionList(playerMenuItems, null, GameConfig.screenWidth / 2, 50, 17, true)).enabled = true;
        display.add(menu);
        game.stateCode = 104;
    }

    /**
     * Finishes a room entry, called every tick from onShow until it completes. It waits for all
     * three loading stages, then prepares the load queue on the first pass (resetting combat state
     * and reviving a dead player at 1 hit point), loads one queued item per tick so the bar
     * advances, and finally shows the room and reports the position.
     */
    private void finishCityLoading() {
        for (int i = 0; i < loadFlags.length; i++) {
            if (!loadFlags[i]) {
                return;
            }
        }
        if (cityMap.loadStep == 0) {
            cityMap.prepare();
            game.inventoryScreen.noTrade = false;
            game.inventoryScreen.inCity = true;
            cityMap.loadTotal = cityMap.loadQueue.size();
            clearDebuffs();
            if (player.dead || player.currentHp == 0) {
                player.currentHp = 1;
                player.dead = false;
            }
            player.comboCount = 0;
            player.mana = 0;
            player.castTicks = 0;
        }
        if (cityMap.loadStep < cityMap.loadTotal) {
            cityMap.loadNext();
            cityMap.loadStep++;
            return;
        }
        // The player's own sprite is loaded once per session unless the inventory screen's weapon
        // check has loaded it.
        if (!playerLoaded) {
            if (!game.inventoryScreen.checkWeaponUpdate()) {
                game.dialog.loadPersonAppearance(player, player.kind2, player.variant, player.snowGrade, player.weaponLevel);
            }
            playerLoaded = true;
        }
        // Menus, chat lines and the held quest are set up only on the first completed load.
        if (!cityInitialized) {
            cityMap.buildLayers();
            resetCityMenu();
            cityInitialized = true;
            chatLines = new Vector();
            restoreActiveQuest();
        }
        if (display.hasHero) {
            game.dialog.resetSelection(0);
        }
        cityMap.setPlayer(player);
        cityMap.introOffset = GameConfig.screenWidth + 100;
        cityMap.dirty = true;
        cityMap.fading = false;
        cityMap.loadStep = 0;
        cityMap.loadTotal = 0;
        playAreaMusic();
        game.chatScreen.localChatDisabled = false;
        game.stateChanged = true;
        travelMode = false;
        syncTimer = 2000 / GameConfig.cellSize + 1;
        for (int i = 0; i < loadFlags.length; i++) {
            loadFlags[i] = false;
        }
        game.keyHandler.showWelcomeIfPending();
        game.sendString(9, new StringBuffer(String.valueOf(player.mapIndex)).append("|").append(player.roomIndex).append("|").append(player.anchorX).append("|").append(player.anchorY).toString());
        if (game.mainScreen.mailCount > 0) {
            game.keyHandler.showMailCount(game.mainScreen.mailCount);
            game.mainScreen.mailCount = 0;
        }
        // A quest still held but unfinished on arriving in the city is dropped as failed; a
        // finished one without hand-in options asks for details with 342.
        if (player.mount != null) {
            if (!player.mount.completed) {
                game.keyHandler.enqueueMessage(new StringBuffer("任务 ").append(player.mount.title).append(" 失败").toString());
                player.mount = null;
                currentQuest.reset();
                return;
            }
            if (player.mount.options == null) {
                game.sendInt(342, player.mount.id);
                game.dialog.showConnecting();
            }
        }
    }

    /**
     * Builds the goods list from a 31 reply, using itemData's 8-field rows. Whether the list shows
     * gold or copper prices is decided by the first item alone.
     */
    private void openShopList(String text) {
        game.dialog.loadLayout(102);
        game.stateCode = 102;
        if (hovered != null && hovered.kind == 3) {
            Behavior npc;
            switch ((npc = (Behavior) hovered).pattern) {
                case 4:
                case 5:
                case 6:
                    singleItemShop = true;
                    break;
                default:
                    singleItemShop = false;
                    break;
            }
        }
        ScrollMenu menu = (ScrollMenu) display.get(0);
        ScrollMenu second = (ScrollMenu) display.get(1);
        itemData = UiBuilder.splitString(text.substring(6), '|');
        int i = 0;
        String[][] rows = new String[itemData.length / 8][2];
        stock = new int[itemData.length / 8];
        ownedCounts = new int[itemData.length / 8];
        int[] icons = new int[rows.length];
        int[] colors = new int[rows.length];
        goldCurrency = !itemData[3].equals("0");
        for (int idx = 0; idx < itemData.length; idx += 8) {
            rows[idx / 8][0] = itemData[idx + 1];
            rows[idx / 8][1] = new StringBuffer(String.valueOf(itemData[idx + (goldCurrency ? 3 : 2)])).append(goldCurrency ? " 金" : " 铜").toString();
            icons[idx / 8] = UiBuilder.parseIntSafe(itemData[idx + 6]);
            colors[idx / 8] = ItemTemplate.bindColors[UiBuilder.parseIntSafe(itemData[idx + 5])];
            ownedCounts[idx / 8] = EnhanceScreen.countItems(player, UiBuilder.parseIntSafe(itemData[idx]));
            stock[idx / 8] = UiBuilder.parseIntSafe(itemData[idx + 7]);
        }
        menu.setRowColors(colors);
        menu.setRows(rows);
        menu.title = new String[]{"商品", "买价"};
        menu.setVisibleRows(4);
        menu.visible3 = false;
        menu.setRowIcons(icons);
        menu.setColumnOffsets(new int[]{30, 125});
        second.setItems(new String[]{"购买商品", "物品信息"});
    }

    /**
     * Builds the sell list from the bag. The sale price is a tenth of the item price, so 250 sells
     * for 25 copper. The previous row is kept when it still exists, otherwise the last row is
     * selected.
     */
    private void openSellMenu() {
        game.dialog.loadLayout(102);
        game.stateCode = 102;
        ScrollMenu menu = (ScrollMenu) display.get(0);
        ScrollMenu second = (ScrollMenu) display.get(1);
        String[][] rows;
        int[] icons = new int[(rows = new String[player.bagItems.length][2]).length];
        int[] colors = new int[rows.length];
        ownedCounts = new int[rows.length];
        for (int i = 0; i < player.bagItems.length; i++) {
            rows[i][0] = player.bagItems[i].label;
            rows[i][1] = String.valueOf(new StringBuffer(String.valueOf(game.mainScreen.getItemPrice(player.bagItems[i].type) / 10)).append(" 铜").toString());
            icons[i] = player.bagItems[i].iconId;
            colors[i] = ItemTemplate.bindColors[player.bagItems[i].quality];
            ownedCounts[i] = EnhanceScreen.countItems(player, player.bagItems[i].type);
        }
        menu.setRows(rows);
        menu.title = new String[]{"商品", "卖价"};
        menu.setVisibleRows(4);
        menu.setRowColors(colors);
        menu.palette[5] = 0;
        menu.visible3 = false;
        menu.setRowIcons(icons);
        menu.setColumnOffsets(new int[]{30, 130});
        if (menu.getCount() > lastSelection) {
            menu.selected = lastSelection;
            menu.moveSelection(0);
        } else if (menu.getCount() > 0) {
            menu.selected = menu.getCount() - 1;
            menu.moveSelection(0);
        }
        second.setItems(new String[]{"卖出商品", "物品信息"});
    }

    private void openQuestDetail() {
        TypewriterText text;
        (text = new TypewriterText("", true)).width = 166;
        text.setAnchor(20);
        text.visible2 = false;
        text.showIndicator = true;
        text.enabled = false;
        text.setText(currentQuest.description);
        // The whole description is one page; the quest screen scrolls it with scroll[0] instead of
        // paging.
        text.setLinesPerPage(text.totalLines);
        display.add(text);
        scroll[0] = 0;
        pendingAction = 1;
    }

    /**
     * Draws the mini map, area name, chat and team. The soft-key labels are 6 and 2 by default, 5
     * on the left when something is in reach, and 3 and 1 when any widget is active.
     */
    private void drawSceneFrame(Graphics graphics) {
        cityMap.drawMiniMap(graphics, true);
        int leftKey = 6;
        int rightKey = 2;
        if (hovered != null) {
            leftKey = 5;
        }
        for (int i = 0; i < display.size(); i++) {
            if (display.get(i).enabled) {
                leftKey = 3;
                rightKey = 1;
                break;
            }
        }
        graphics.setColor(15979429);
        graphics.drawString(cityMap.areaName, GameConfig.screenWidth - 7, 46, 40);
        game.dialog.drawLevelIndicators(graphics, leftKey, rightKey, true);
        drawChat(graphics);
        drawTeam(graphics, player.teamMembers);
    }

    /**
     * Draws the shop over the room. The stock and owned line checks the row index against both
     * arrays because they are rebuilt separately from the list.
     */
    private void drawShop(Graphics graphics) {
        cityMap.drawScene(graphics, player, false);
        cityMap.drawAvatars(graphics);
        cityMap.drawNpcs(graphics);
        cityMap.drawScene(graphics, player, true);
        drawSceneFrame(graphics);
        GameUtils.drawFrame(graphics, 8, 48, 222, 228, AnchoredWidget.borderColors, true, false);
        GameUtils.drawPanel(graphics, 20, 214, 198, 54);
        graphics.setColor(10035712);
        AnchoredWidget menu = display.get(0);
        if (sellMode) {
            if (menu.selected < ownedCounts.length) {
                graphics.drawString(new StringBuffer("拥有:").append(ownedCounts[menu.selected]).toString(), GameConfig.screenWidth / 2, 218, 17);
            }
        } else if (menu.selected < ownedCounts.length && menu.selected < stock.length) {
            graphics.drawString(new StringBuffer("库存:").append(stock[menu.selected]).append(" 拥有:").append(ownedCounts[menu.selected]).toString(), GameConfig.screenWidth / 2, 218, 17);
        }
        graphics.drawString(new StringBuffer("金币:").append(player.goldCoins).append(" 铜币:").append(player.energy).toString(), GameConfig.screenWidth / 2, 243, 17);
        display.drawAll(graphics);
    }

    public final void drawChat(Graphics graphics) {
        for (int i = 0; i < chatLines.size(); i++) {
            String[] line;
            int channel = Integer.parseInt((line = (String[]) chatLines.elementAt(i))[0]);
            int width = GameUtils.stringWidth(line[1], graphics.getFont()) + 3;
            graphics.setColor(ChatScreen.channelColors[channel]);
            graphics.drawString(line[1], 13, 253 + i * 20, 0);
            if (line.length > 2) {
                graphics.drawString(line[2], 15 + width, 253 + i * 20, 0);
            }
        }
        if (display.size() > 1 && display.get(1).getType() == 6) {
            AnchoredWidget text;
            (text = (TypewriterText) display.get(1)).setPosition(2, GameConfig.screenHeight - 72);
            if (text.enabled) {
                cityMap.drawShade(graphics);
                game.dialog.drawLevelIndicators(graphics, 0, 1, true);
            }
        }
    }

    /**
     * Draws each team member's name and a hit-point bar, one row every 26 pixels under the header
     * image.
     */
    public final void drawTeam(Graphics graphics, Vector vector) {
        for (int i = 0; i < vector.size(); i++) {
            PlayerCharacter member = (DragSprite) vector.elementAt(i);
            graphics.setColor(16774578);
            GameUtils.drawShadowText(graphics, member.name, game.dialog.headerImages[0].getWidth() / 2, 21 + i * 26 + game.dialog.headerImages[1].getHeight(), 17, 0, 16777215,
                    false);
            int i1 = 0;
            int barY = 46 + i * 26 + game.dialog.headerImages[0].getHeight() - 2;
            int barWidth = game.dialog.headerImages[0].getWidth() - 4;
            InventoryScreen.drawBar(graphics, member.currentHp, member.baseMaxHp, 2, barY, barWidth, GameConfig.teamColors);
        }
    }

    /**
     * Draws a quest card: title, level, rewards, fee, items, description and hand-in NPCs, each
     * line lineHeight apart and shifted by offset inside a clip. Returns the content height,
     * (lines - 1) * lineHeight plus the description height, which the caller keeps as scroll[1].
     */
    public final int drawQuestInfo(Graphics graphics, UnitState quest, TypewriterText text, int x, int y, int offset, int height) {
        int lineHeight = text.lineHeight;
        int line = 1;
        int width = GameConfig.screenWidth - x * 2;
        GameUtils.drawFrame(graphics, x, y, width, height, AnchoredWidget.borderColors, true, true);
        graphics.setColor(2786722);
        graphics.fillRect(x + 15, y + lineHeight, width - 30, height - lineHeight - 15);
        graphics.drawImage(game.dialog.stripImages[1], x + 10, y + 8, 20);
        GameUtils.drawImageMirrored(graphics, game.dialog.stripImages[1], GameConfig.screenWidth - x * 2 - 13, y + 8, 20);
        graphics.setColor(10035712);
        graphics.drawString(new StringBuffer(String.valueOf(quest.title)).append(quest.completed ? "(完成)" : "").toString(),
                x + width / 2, y + 5, 17);
        graphics.setClip(x + 15, y + lineHeight, width - 30, height - lineHeight - 17);
        graphics.setColor(16777215);
        graphics.drawString(new StringBuffer("级别: ").append(String.valueOf(quest.level)).toString(), x + 24,
                y + lineHeight * 1 + offset, 20);
        line++;
        graphics.setColor(16777215);
        if (quest.rewardCopper > 0) {
            graphics.drawString(new StringBuffer("奖励铜币: ").append(String.valueOf(quest.rewardCopper)).toString(),
                    x + 24, y + lineHeight * 2 + offset, 20);
            line++;
        }
        if (quest.rewardMerit > 0) {
            graphics.drawString(new StringBuffer("奖励功勋: ").append(String.valueOf(quest.rewardMerit)).toString(),
                    x + 24, y + lineHeight * line + offset, 20);
            line++;
        }
        if (quest.rewardExp > 0) {
            graphics.drawString(new StringBuffer("奖励经验: ").append(String.valueOf(quest.rewardExp)).toString(),
                    x + 24, y + lineHeight * line + offset, 20);
            line++;
        }
        if (quest.turn > 0) {
            graphics.drawString(new StringBuffer("进入费用: ").append(String.valueOf(quest.turn)).toString(),
                    x + 24, y + lineHeight * line + offset, 20);
            line++;
        }
        if (quest.items != null && quest.items.length > 0) {
            graphics.drawString("奖励物品: ", x + 24, y + lineHeight * line + offset, 20);
            line++;
            for (int j = 0; j < quest.items.length; j++) {
                GameUtils.drawShadowText(graphics, quest.items[j].label, x + 56, y + lineHeight * line + offset, 20, ItemTemplate.bindColors[quest.items[j].quality], 0, true);
                UiBuilder.drawIconButton(graphics, quest.items[j].iconId, x + 51, y + lineHeight * line + offset, 24, false, false);
                line++;
            }
        }
        text.setPosition(x + 7, y + lineHeight * line + offset);
        graphics.setColor(16777215);
        graphics.fillRoundRect(x + 7, y + lineHeight * line + offset, width - 14, lineHeight * text.totalLines, 5, 5);
        text.paint(graphics);
        graphics.setColor(16777215);
        graphics.drawString("任务交给:", x + 24, y + text.height + lineHeight * line + offset, 20);
        line++;
        if (quest.options != null) {
            for (int j = 0; j < quest.options.length; j++) {
                graphics.drawString(new StringBuffer(String.valueOf(quest.options[j][1])).append(" ").append(quest.options[j][2])
                        .append(" ").append(quest.options[j][0]).append(j != quest.options.length - 1 ? " 或者" : "")
                        .toString(), x + 24, y + text.height + lineHeight * line + offset, 20);
                line++;
            }
        }
        line--;
        graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        return line * lineHeight + text.height;
    }

    private void drawQuestMenu(Graphics graphics) {
        // The card is drawn only after the list is disabled and the description widget, type 6,
        // sits at index 1.
        if (!display.get(0).enabled && display.size() > 1 && display.get(1).getType() == 6) {
            TypewriterText text = (TypewriterText) display.get(1);
            scroll[1] = drawQuestInfo(graphics, currentQuest, text, 22, 55, scroll[0], 186);
            game.dialog.drawArrowsAnimated(graphics, 55, 186, true);
        }
        game.dialog.drawLevelIndicators(graphics, 0, 1, true);
    }

    /**
     * Draws the speaker of the current dialog row. Even rows put head and name on the left and odd
     * rows on the right, and portrait id 1 turns into 1 or 15 by the player's variant. Any drawing
     * error is printed and the frame goes on.
     */
    private void drawDialogPanel(Graphics graphics) {
        try {
            if (display.get(0).enabled || display.size() <= 1 || dialogOptions == null) {
                return;
            }
            cityMap.drawShade(graphics);
            AnchoredWidget text = display.get(1);
            Label label = (Label) display.get(2);
            AnchoredWidget labelWidget = label;
            label.setText(dialogOptions[rowIndex][1]);
            int portrait;
            if ((portrait = UiBuilder.parseIntSafe(dialogOptions[rowIndex][0])) == 1) {
                portrait = player.variant == 0 ? 1 : 15;
            }
            if (rowIndex % 2 == 0) {
                labelWidget.setPosition(39, text.top - 1);
                labelWidget.setAnchor(36);
                graphics.drawImage(game.dialog.headerImages[0], 0, text.top, 36);
                game.dialog.drawHead(graphics, portrait, 5, text.top - 3, 36, false);
            } else {
                labelWidget.setPosition(GameConfig.screenWidth - 39, text.top - 1);
                labelWidget.setAnchor(40);
                graphics.drawImage(game.dialog.headerImages[0], GameConfig.screenWidth, text.top, 40);
                game.dialog.drawHead(graphics, portrait, GameConfig.screenWidth - 4, text.top - 3, 40, true);
            }
            game.dialog.drawLevelIndicators(graphics, 5, 1, true);
            return;
        } catch (Exception e1) {
            Exception e2 = e1;
            e1.printStackTrace();
            return;
        }
    }

    /**
     * Draws the reward panel for a handed-in quest, one row every 24 pixels shifted by scroll[0],
     * and returns the rows used times 24. Copper, experience and two items count 7 rows, so it
     * returns 168.
     */
    private int drawQuestRewards(Graphics graphics, int y) {
        int i1 = 0;
        int line = 0;
        int i3 = 0;
        int i4 = 0;
        GameUtils.drawFrame(graphics, 22, y, GameConfig.screenWidth - 44, 186, AnchoredWidget.borderColors, true, true);
        y += 4;
        graphics.setColor(4273535);
        graphics.drawString(new StringBuffer(String.valueOf(currentQuest.title)).append("(完成)").toString(), GameConfig.screenWidth / 2, y + 0,
                17);
        graphics.setClip(0, y + 24 + 5, GameConfig.screenWidth, 147);
        line++;
        y += 8;
        graphics.setColor(0);
        graphics.drawString("任务奖励:", 47, y + 24 + scroll[0], 20);
        line++;
        if (currentQuest.rewardCopper > 0) {
            graphics.drawString(new StringBuffer(" 铜币 + ").append(String.valueOf(currentQuest.rewardCopper)).toString(), 47,
                    y + 48 + scroll[0], 20);
            line++;
        }
        if (currentQuest.rewardMerit > 0) {
            graphics.drawString(new StringBuffer(" 功勋 + ").append(String.valueOf(currentQuest.rewardMerit)).toString(), 47,
                    y + 24 * line + scroll[0], 20);
            line++;
        }
        if (currentQuest.rewardExp > 0) {
            graphics.drawString(new StringBuffer(" 经验 + ").append(String.valueOf(currentQuest.rewardExp)).toString(), 47,
                    y + 24 * line + scroll[0], 20);
            line++;
        }
        if (currentQuest.items != null && currentQuest.items.length > 0) {
            graphics.setColor(10035712);
            graphics.drawString(" 物品 : ", 47, y + 24 * line + scroll[0], 20);
            line++;
            for (int j = 0; j < currentQuest.items.length; j++) {
                UiBuilder.drawIconButton(graphics, currentQuest.items[j].iconId, 67, y + 24 * line + scroll[0], 24, true, false);
                graphics.setColor(ItemTemplate.bindOutlineColors[currentQuest.items[j].quality]);
                graphics.drawString(currentQuest.items[j].label, 79, y + 24 * line + scroll[0], 20);
                line++;
            }
        }
        graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        return line * 24;
    }

    /**
     * Draws the world map: links as lines, each node locked or unlocked, a cursor on the current
     * map and a rotated arrow on destIndex, all 36 pixels down to match the map image. The bottom
     * line shows the toll, or in route mode the required level, in red when the player is below
     * it.
     */
    private void drawMap(Graphics graphics) {
        game.dialog.drawBackground(graphics, true);
        graphics.setColor(9094328);
        graphics.drawLine(0, 30, GameConfig.screenWidth, 30);
        graphics.drawLine(0, 34, GameConfig.screenWidth, 34);
        graphics.drawLine(0, 276, GameConfig.screenWidth, 276);
        graphics.setColor(2263464);
        graphics.drawLine(0, 33, GameConfig.screenWidth, 33);
        graphics.drawLine(0, 35, GameConfig.screenWidth, 35);
        graphics.drawLine(0, 31, GameConfig.screenWidth, 31);
        graphics.setColor(1605785);
        graphics.drawLine(0, 32, GameConfig.screenWidth, 32);
        int i = 0;
        int i1 = 0;
        graphics.drawImage(bigMap, 0, 36, 0);
        graphics.setColor(16777215);
        graphics.drawString(new StringBuffer(String.valueOf(mapNames[player.mapIndex])).append(" -- ").append(mapNames[destIndex]).toString(), GameConfig.screenWidth / 2,
                GameConfig.screenHeight - 20, 33);
        if (!travelMode) {
            graphics.drawString(new StringBuffer("路费:").append(areas[destIndex].toll).append("铜币").toString(),
                    GameConfig.screenWidth / 2, GameConfig.screenHeight - 3, 33);
        } else {
            graphics.setColor(player.level >= areas[destIndex].level ? 16777215 : 16711680);
            graphics.drawString(new StringBuffer("需要级别:").append(areas[destIndex].level).toString(), GameConfig.screenWidth / 2,
                    GameConfig.screenHeight - 3, 33);
        }
        graphics.setColor(16571765);
        if (areas != null) {
            for (int i2 = 0; i2 < areas.length; i2++) {
                for (int i3 = 0; i3 < areas[i2].links.length; i3++) {
                    graphics.drawLine(areas[i2].x, areas[i2].y + 36, areas[areas[i2].links[i3]].x, areas[areas[i2].links[i3]].y + 36);
                }
            }
            for (int i2 = 0; i2 < areas.length; i2++) {
                int state = 0;
                if (areas[i2].unlocked) {
                    state = 1;
                }
                graphics.drawImage(nodeImages[state], areas[i2].x - 5 - 0, areas[i2].y - 5 + 36, 0);
            }
        }
        graphics.drawImage(game.dialog.cursorImage, areas[player.mapIndex].x - 0 - 2, areas[player.mapIndex].y - 5 + 36, 33);
        GameUtils.drawImageRegion(graphics, game.dialog.arrowImage, 0, 0, game.dialog.arrowImage.getWidth(), game.dialog.arrowImage.getHeight(), Sprite.TRANS_ROT180, areas[destIndex].x - 0 - 2,
                areas[destIndex].y - 5 + 36, 33);
        display.drawAll(graphics);
        game.dialog.drawScreenFrame(graphics);
    }

    /**
     * Periodic sync while the room is ready and the player is inside cityMap.bounds: 77 sends the
     * cap, position and names of known avatars; 9 reports the position only if it changed since
     * the last report, and the return point is saved either way.
     */
    private void sendPositionSync() {
        if (game.stateCode == 100 && game.stateChanged && GameUtils.rectsOverlap(cityMap.bounds[0], cityMap.bounds[1], cityMap.bounds[2], cityMap.bounds[3], player.anchorX, player.anchorY, 1, 1)) {
            if (syncTimer > 8000 / GameConfig.cellSize) {
                syncTimer = 0;
                StringBuffer buffer = new StringBuffer();
                for (int i = 0; i < cityMap.allies.size(); i++) {
                    PlayerCharacter other = (PlayerCharacter) cityMap.allies.elementAt(i);
                    buffer.append(new StringBuffer(String.valueOf(other.name)).append("|").toString());
                }
                // The cap sent is the same (playerCountOption + 2) * 5 the roster handler enforces.
                game.sendString(77,
                        new StringBuffer(String.valueOf(String.valueOf((GameConfig.playerCountOption + 2) * 5))).append("|").append(player.anchorX)
                        .append("|").append(player.anchorY).append("|").append(buffer.toString()).toString());
            } else {
                syncTimer++;
            }
            if (positionTimer > 15000) {
                positionTimer = 0;
                if (lastSentPos[0] != player.anchorX || lastSentPos[1] != player.anchorY) {
                    lastSentPos[0] = player.anchorX;
                    lastSentPos[1] = player.anchorY;
                    game.sendString(9, new StringBuffer(String.valueOf(player.mapIndex)).append("|").append(player.roomIndex).append("|").append(player.anchorX)
                            .append("|").append(player.anchorY).toString());
                }
                saveReturnPoint();
                return;
            }
            positionTimer++;
        }
    }

    /**
     * Moves the player, centres the view on them, then updates every avatar and NPC against the
     * terrain.
     */
    private void refreshMapObjects() {
        player.tick(cityMap.terrain);
        cityMap.centerOn(player);
        for (int i = 0; i < cityMap.allies.size(); i++) {
            DragSprite avatar = (DragSprite) cityMap.allies.elementAt(i);
            avatar.update();
            avatar.tick(cityMap.terrain);
        }
        for (int i = 0; i < cityMap.npcs.size(); i++) {
            Behavior npc;
            (npc = (Behavior) cityMap.npcs.elementAt(i)).tick(cityMap.terrain);
        }
    }

    /**
     * Starts the quest dialog at row 0: the text goes to display index 1 and the speaker label to
     * index 2, the positions drawDialogPanel and finishTask expect, and pendingAction becomes 2.
     */
    private void startDialog() {
        game.dialog.resetSelection(0);
        rowIndex = 0;
        TypewriterText text;
        (text = new TypewriterText("", false)).visible2 = false;
        text.showIndicator = true;
        text.colors2[0] = 16762962;
        text.indicatorImages = game.dialog.sheetImages;
        text.setAnchor(20);
        text.setPosition(2, GameConfig.screenHeight - 72);
        text.setText(dialogOptions[rowIndex][2]);
        Label label;
        (label = new Label(GameUtils.loadImage("/img/ui/textdark01.png"), dialogOptions[rowIndex][1])).setPosition(39, text.top - 1);
        label.textColor = 16508583;
        label.setAnchor(36);
        label.frameHeight = 0;
        pendingAction = 2;
        display.add(text);
        display.add(label);
        display.select(1);
    }

    /**
     * Builds the quest list (state 103, step 0). An empty text leaves the menu without rows, which
     * the completion reply 351 uses as a backdrop for its dialog.
     */
    private void openQuestList(String text) {
        display.clear();
        Image[] images = {game.dialog.selectorImages[0], game.dialog.selectorImages[1], game.dialog.sliderImages[2], game.dialog.sliderImages[3]};
        ScrollMenu menu = new ScrollMenu(images);
        if (text.length() > 0) {
            questLines = UiBuilder.splitString(text.substring(6), '|');
            String[] names = new String[questLines.length / 2];
            for (int i = 0; i < questLines.length; i += 2) {
                names[i / 2] = questLines[i + 1];
            }
            menu.icons = game.dialog.stripImages;
            menu.setPosition(GameConfig.screenWidth / 2, 54);
            menu.setItems(names);
            menu.title = new String[]{"任务"};
            menu.setVisibleRows(5);
            menu.palette[5] = 0;
            menu.visible3 = true;
        }
        display.add(menu);
        pendingAction = 0;
        game.stateCode = 103;
    }

    /**
     * Back to the plain city view. When the room background has been released, stateChanged is
     * cleared so onShow runs the loading again.
     */
    public final void returnToCity() {
        cityMap.dirty = true;
        game.stateCode = 100;
        game.setState(13);
        resetCityMenu();
        playAreaMusic();
        if (cityMap.background == null) {
            game.stateChanged = false;
        }
    }

    /**
     * Moves to another map and room on the same screen; clearing the loading flags makes the next
     * room entry run every stage again.
     */
    public final void travelTo(int y, int x, boolean keepPosition) {
        game.setStateCode(100);
        player.mapIndex = y;
        player.roomIndex = x;
        cityMap.placePlayer(player, keepPosition);
        for (int i = 0; i < loadFlags.length; i++) {
            loadFlags[i] = false;
        }
        resetCityMenu();
        cityMap.dirty = true;
    }

    /**
     * Re-enters the current map and room through a fresh 21 request, as after paid travel.
     */
    public final void reenterCity() {
        game.setStateCode(100);
        roomListSent = false;
        GameUtils.logMessage("==============================");
        game.sendString(21,
                new StringBuffer("1|").append(player.mapIndex).append("|").append(player.roomIndex).append("|").append(player.anchorX).append("|")
                .append(player.anchorY).toString());
        for (int i = 0; i < loadFlags.length; i++) {
            loadFlags[i] = false;
        }
        resetCityMenu();
        cityMap.dirty = true;
    }

    /**
     * Adds a chat message, keeping at most two wrapped lines. Messages not marked plain start with
     * a six-character sender tag, shown through stripSuffix and a colon. If the new lines do not
     * fit beside the old ones, all old lines go; a message wrapping to three keeps its last two.
     */
    public final void addChatLine(int channel, String message, boolean plain) {
        if (chatLines != null) {
            if (chatLines.size() >= 2) {
                chatLines.removeElementAt(0);
            }
            String prefix = game.chatScreen.channelNames[channel];
            String line;
            if (plain) {
                line = new StringBuffer(String.valueOf(prefix)).append(message).toString();
            } else {
                line = new StringBuffer(String.valueOf(prefix)).append(GameUtils.stripSuffix(message.substring(0, 6))).append(":")
                        .append(message.substring(6)).toString();
            }
            String[] wrapped = GameUtils.wrapText(line, GameConfig.screenWidth - 30);
            if (chatLines.size() + wrapped.length > 2) {
                chatLines.removeAllElements();
            }
            for (int i1 = 0; i1 < wrapped.length; i1++) {
                chatLines.addElement(new String[]{String.valueOf(channel), wrapped[i1]});
            }
            if (chatLines.size() > 2) {
                chatLines.removeElementAt(0);
            }
            return;
        }
    }

    // Replaces every %n with the player's name and every %t with the target's name.
    public static final String formatDialog(String playerName, String targetName, String template) {
        int done = 0;
        // Each pass replaces at most one %n and one %t, and the loop ends on the first pass that
        // finds neither. Example: "Hi %n, find %t" with names Li and Wang gives "Hi Li, find
        // Wang".
        while (done == 0) {
            int nameIndex = template.indexOf("%n");
            int targetIndex = template.indexOf("%t");
            if (nameIndex == -1 && targetIndex == -1) {
                done = 1;
            }
            if (nameIndex != -1) {
                template = new StringBuffer(String.valueOf(template.substring(0, nameIndex))).append(playerName)
                        .append(template.substring(nameIndex + 2)).toString();
                targetIndex = template.indexOf("%t");
            }
            if (targetIndex != -1) {
                template = new StringBuffer(String.valueOf(template.substring(0, targetIndex))).append(targetName)
                        .append(template.substring(targetIndex + 2)).toString();
            }
        }
        return template;
    }

    /**
     * Builds dialogOptions from groups of three fields, portrait id, speaker and text; names are
     * taken from the player and the hovered NPC, so hovered must still be set.
     */
    private void loadDialogOptions(String[] parts) {
        dialogOptions = new String[parts.length / 3][3];
        int row = 0;
        for (int i1 = 0; i1 < parts.length; i1 += 3) {
            dialogOptions[row][0] = parts[i1];
            dialogOptions[row][1] = formatDialog(player.name, hovered.name, parts[i1 + 1]);
            dialogOptions[row][2] = formatDialog(player.name, hovered.name, parts[i1 + 2]);
            row++;
        }
    }

    /**
     * Reports the held quest's results with 351, only for ordinary quests (type 0). The time is in
     * whole minutes, so 150000 ms gives 2, and damage is divided by 10 before it is sent.
     */
    public final void reportQuestResult() {
        if (player.mount != null) {
            UnitState quest = player.mount;
            currentQuest = quest;
            quest.endTime = game.now();
            long minutes = (quest.endTime - quest.startTime) / 60000L;
            String data = new StringBuffer(String.valueOf(quest.id)).append("|").append(quest.statusCounters[2]).append("|").append(quest.score)
                    .append("|").append(quest.stats[0]).append("|").append(quest.stats[1]).append("|").append(quest.stats[2]).append("|")
                    .append(minutes).append("|").append(quest.damage / 10).append("|").append(quest.bonus).toString();
            if (quest.taskType == 0) {
                game.sendString(351, data);
            }
        }
    }

    /**
     * Makes the first completed quest in the held list current again; when its title is empty its
     * details are fetched with 342.
     */
    public final void restoreActiveQuest() {
        int i = 0;
        while (i < player.guildMembers.size()) {
            UnitState quest;
            if (!(quest = (UnitState) player.guildMembers.elementAt(i)).completed) {
                i++;
                continue;
            }
            currentQuest = quest;
            player.mount = quest;
            if (quest.title.length() == 0) {
                game.sendInt(342, quest.id);
                return;
            }
            break;
        }
    }

    /**
     * Leaves the room for a route. 22 names the old map and room, so it is sent before the indexes
     * change; the fight screen is reset in mode 3.
     */
    private void enterRoute(int y, int x) {
        cityMap.unload();
        saveReturnPoint();
        roomListSent = false;
        GameUtils.logMessage(new StringBuffer("进入道路:").append(y).append(" 房间:").append(x).toString());
        game.dialog.showConnecting();
        game.setStateCode(109);
        game.stateChanged = false;
        game.sendString(22, new StringBuffer("1|").append(player.mapIndex).append("|").append(player.roomIndex).toString());
        player.mapIndex = y;
        player.roomIndex = x;
        player.stepCount = 0;
        player.setPosition(0, 0);
        game.fightScreen.resetState();
        game.fightScreen.mode = 3;
        game.fightScreen.battle.mode = 3;
        game.fightScreen.battleState = 0;
    }

    public final void enterBattle() {
        // A find goal whose target is above 10000 is completed at once, with no battle.
        if (player.mount.goal[0] == 4 && player.mount.goal[1] > 10000) {
            player.mount.completed = true;
            game.sendString(24, new StringBuffer("1|").append(player.mapIndex).append("|").append(player.roomIndex).toString());
            returnToCity();
            return;
        }
        cityMap.unload();
        roomListSent = false;
        GameUtils.logMessage(new StringBuffer("进入对战地图:").append(player.mount.messages[0])
                .append(" 地图类型:").append(player.mount.taskType).toString());
        game.dialog.showConnecting();
        game.setStateCode(109);
        game.stateChanged = false;
        game.sendString(22, new StringBuffer("1|").append(player.mapIndex).append("|").append(player.roomIndex).toString());
        // The battle room comes from the quest's first message and the map index becomes 0; the
        // fight screen mode is 2, 4 or 5 for quest types 0, 1 and 2.
        player.roomIndex = UiBuilder.parseIntSafe(player.mount.messages[0]);
        player.mapIndex = 0;
        player.stepCount = 0;
        player.setPosition(0, 0);
        game.fightScreen.resetState();
        if (player.mount.taskType == 0) {
            game.fightScreen.battle.mode = 2;
            game.fightScreen.mode = 2;
        } else if (player.mount.taskType == 1) {
            game.fightScreen.battle.mode = 4;
            game.fightScreen.mode = 4;
        } else if (player.mount.taskType == 2) {
            game.fightScreen.battle.mode = 5;
            game.fightScreen.mode = 5;
        }
        game.fightScreen.battleState = 0;
    }

    /**
     * Uses the first healing item in the bag (types 34 to 38, 42 and 5001) when hit points are
     * below the maximum and KeyHandler.cooldown is 0.
     */
    public final void useHealItem() {
        if (player.currentHp < player.getMaxHp() && KeyHandler.cooldown == 0) {
            ItemTemplate potion = null;
            int i = 0;
            int i1 = 0;
            for (int i2 = 0; i2 < player.bagItems.length; i2++) {
                switch (player.bagItems[i2].type) {
                    case 34:
                    case 35:
                    case 36:
                    case 37:
                    case 38:
                    case 42:
                    case 5001:
                        if (potion == null) {
                            potion = player.bagItems[i2];
                        }
                        break;
                    default:
                        break;
                }
            }
            if (potion != null && potion.stackSize > 0) {
                game.inventoryScreen.useItem(potion);
                game.inventoryScreen.consumeOne(potion);
            }
            return;
        }
    }

    /**
     * Adds a map effect when both of the source's first two effect slots are non-zero; they give
     * the position and slot [2] goes to loadNpcSprites.
     */
    private void spawnEffect(PlayerCharacter source) {
        if (source.effectSlot[0] != 0 && source.effectSlot[1] != 0) {
            PlayerCharacter effect;
            (effect = new Trap()).name = "";
            effect.setPosition(source.effectSlot[0], source.effectSlot[1]);
            game.dialog.loadNpcSprites(effect, (byte) source.effectSlot[2], (byte) 0);
            effect.setAction(1);
            cityMap.effects.addElement(effect);
        }
    }

    /**
     * Music by map index: 1 to 16 and 45 or more play track 1, 17 to 30 track 3, 31 to 36 track 5,
     * 37 to 44 track 7. These ranges follow the group values in mapTable; map 0 starts no track.
     */
    private void playAreaMusic() {
        if (player.mapIndex >= 1 && player.mapIndex <= 16 || player.mapIndex >= 45) {
            game.musicPlayer.playTrack(1);
            return;
        }
        if (player.mapIndex >= 17 && player.mapIndex <= 30) {
            game.musicPlayer.playTrack(3);
            return;
        }
        if (player.mapIndex >= 31 && player.mapIndex <= 36) {
            game.musicPlayer.playTrack(5);
            return;
        }
        if (player.mapIndex >= 37 && player.mapIndex <= 44) {
            game.musicPlayer.playTrack(7);
        }
    }

    /**
     * Effects of kind2 39 follow the player 2 pixels lower; an effect that has stopped moving and
     * finished its animation is removed.
     */
    private void updateEffect(PlayerCharacter entity) {
        if (entity.kind == 5) {
            PlayerCharacter effect;
            if ((effect = (Trap) entity).kind2 == 39) {
                effect.setPosition(player.anchorX, player.anchorY + 2);
            }
            if (effect.baseMoveSpeed == 0 && effect.animationDone) {
                cityMap.effects.removeElement(entity);
            }
        }
    }

    /**
     * attackCooldown stays true for 60 s after lastDuelEndTime. Once it expires lastDuelEndTime is
     * zeroed, so the check stays false until it is set again.
     */
    public final void updateCooldown() {
        if ((System.currentTimeMillis() - lastDuelEndTime) / 1000L < 60L) {
            attackCooldown = true;
            return;
        }
        attackCooldown = false;
        lastDuelEndTime = 0L;
    }

    /**
     * Clears the listed status slots whose active value is 1 or 3, zeroing their timers and
     * values; called when a room finishes loading.
     */
    public final void clearDebuffs() {
        GameUtils.logMessage("清除debuff");
        int[] slots = new int[]{5, 10, 19, 21, 26, 27, 28, 32, 45, 47, 49};
        for (int i = 0; i < slots.length; i++) {
            if (player.statSlots[slots[i]].active == 1 || player.statSlots[slots[i]].active == 3) {
                player.statSlots[slots[i]].active = 0;
                player.statSlots[slots[i]].remaining = 0;
                player.statSlots[slots[i]].value = 0;
                player.statSlots[slots[i]].elapsed = 0;
                player.statSlots[slots[i]].debuff = 0;
                player.statSlots[slots[i]].isDebuff = false;
            }
        }
    }

    /**
     * Shows the target name of a find quest (goal type 4); it moves down to 100 while a team list
     * is drawn.
     */
    private void drawQuestTarget(Graphics graphics) {
        graphics.setColor(16777215);
        UnitState task;
        if ((task = player.mount) != null) {
            switch (task.goal[0]) {
                case 4:
                    GameUtils.drawShadowText(graphics, new StringBuffer("找到").append(task.targetName).toString(), 2,
                            player.teamMembers.size() > 0 ? 100 : 50, 20, 0, 13299485, false);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * One world-map node: position from mapTable, name from mapNames, links to other nodes, and
     * the unlock, room, toll and level values that packets 59 and 60 supply.
     */
    public static final class Area {
        public int x;
        public int y;
        public int room = 0;
        public String name = "";
        public int[] links;
        public boolean unlocked = false;
        public int toll = 0;
        public int level = 0;
    }
}
