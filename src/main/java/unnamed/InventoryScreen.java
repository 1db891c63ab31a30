/*
 * Drives four linked panels chosen by game.stateCode: character info (19), equipment slots (18),
 * bag (15) and bank (16); moveSelection maps the bottom tab index onto those states. onShow builds
 * the layout once per state change, and update and paint both do nothing until game.stateChanged
 * is set. Item actions send requests through game.sendString or sendInt and raise waitingBag,
 * waitingBank or waitingEquip. The 321 reply in handlePacket parses the list for the current stage
 * and requests the next flagged list until none are left, then redraws. Equipment stats are
 * rebuilt from item records by applyEquipBuff and recalcEquipBonus.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 系统模块 - 角色面板、装备、背包、银行、物品操作。
 */
public final class InventoryScreen extends BaseScreen {

    /** 是否查看自己（否则为查看其他玩家） */
    public boolean isBagView = true;

    /** 下次显示时重新计算装备加成 */
    private boolean pendingEquip = false;

    /** 保存的玩家位置 */
    public int[] savedPos = new int[2];

    /** 物品操作指令名列表 */
    public String[] actionNames = {
            "使用物品", "扔掉物品", "装备", "放入银行",
            "放入背包", "交换到银行", "交换到背包", "物品信息",
            "替换装备", "拍卖物品", "卖出物品", "邮寄物品",
            "强化装备", "分解装备", "领取奖品", "升级材料"
    };

    /** 物品列表光标 */
    private int selectedIndex = 0;

    /** 当前物品操作类型（actionNames索引，15为无操作） */
    private byte actionType = 15;

    /** 装备槽光标 */
    private int cursor = 0;

    /** 当前显示的物品列表 */
    private ItemTemplate[] items;

    /** 筛选出的同类装备 */
    private ItemTemplate[] filteredItems;

    /** 是否在城内 */
    public boolean inCity = true;

    /** 是否可使用银行 */
    public boolean hasBank = false;

    /** 是否在装备栏界面中操作 */
    private boolean inEquipMode = false;

    /** 是否显示物品信息回复 */
    private boolean firstOpen = true;

    /** 是否禁止交易与装备操作 */
    public boolean noTrade = false;

    /** 等待装备数据回复 */
    public boolean waitingEquip = false;

    /** 等待背包数据回复 */
    public boolean waitingBag = false;

    /** 等待银行数据回复 */
    public boolean waitingBank = false;

    /** 操作成功后返回的状态 */
    private int savedZone = 15;

    /** 当前请求的数据阶段：1=装备, 2=背包, 3=银行 */
    private byte stage = 0;

    /** 当前可操作的物品 */
    private ItemTemplate selectedItem;

    /** 社交选项菜单 */
    public String[] chatMenuNames = {"聊天", "加为好友", "邀请组队", "邀请入会"};

    /** 标签栏名称（底部标签: 角色信息, 装备, 背包, 银行） */
    public String[] tabNames = {"角色信息", "装备", "背包", "银行"};

    /** 装备槽名称（从上到下: 武器,头盔,胸甲,护臂,护胫,靴子,耳饰,手环,护符） */
    public String[] equipSlotNames = {"武器", "头盔", "胸甲", "护臂", "护胫", "靴子", "耳饰", "手环", "护符"};

    /** 官职名称 */
    public String[] officialNames;

    /** 选中的玩家名 */
    public String selectedPlayer;

    /** 查看的其他玩家信息 */
    public String[] playerStats;

    /** 查看的其他玩家装备数据（每个装备槽4项） */
    public String[] stallItems;

    // 临时消息
    public String pendingMessage = "";

    /**
     * The same PlayerData object the main screen holds, so bag, bank, equipment and stat changes
     * made here are seen there directly.
     */
    private PlayerData player;
    /**
     * Built in showInfoPanel only when the viewed player's stats carry appearance fields, drawn by
     * drawOtherInfoView and set back to null when the info panel is left.
     */
    private PlayerCharacter mountView;  // 查看的其他玩家形象

    public InventoryScreen(GameCanvas game) {
        // display is the game's shared widget list, which the dialog's loadLayout fills, so the
        // widget indices used below depend on the layout loaded for each state.
        this.game = game;
        this.display = this.game.assets;
        this.player = this.game.mainScreen.player;
    }

    /**
     * 检查目标物品列表是否还有空间放入物品
     */
    public static final boolean hasRoom(ItemTemplate[] items,int type,int stack,int maxCount,boolean isWeapon){
      // A non-weapon fits if some entry of the same type can take the extra stack without passing
      // 99. Failing that, it fits if one new entry keeps the count within maxCount. For example,
      // 19 entries with maxCount 20 gives 1+19=20, so there is room; with 20 entries there is room
      // only through a stack merge. Weapons skip the merge loop and always need a free entry.
      int cnt=1;
      for(int i=0;i<items.length&&!isWeapon;i++){
         if(items[i].type==type && items[i].stackSize+stack<=99){
         return true;
         }
      }
      if(cnt+items.length<=maxCount){
         return true;
      }else{
        return false;
      }
   }

    /**
     * 装备选中的同类装备
     */
    private void selectTarget(){
        ScrollMenu sm = (ScrollMenu)this.display.get(3);
        // parseItems stores the list's stage in enchantLevel (2 bag, 3 bank). The wait flag for
        // the list the item came from is raised before equipItem, so that list is requested again
        // afterwards.
        if(this.filteredItems[sm.getSelected()].enchantLevel == 2){
            this.waitingBag = true;
        }
        else{
            this.waitingBank = true;
        }
        // The selector is closed before the request so a second select press cannot equip again
        // while the reply is pending.
        sm.enabled = false;
        this.equipItem(this.filteredItems[sm.getSelected()]);
    }

    /**
     * 解析物品附加效果文本
     */
    public static final String[] parseEffects(String data, int color) {
        // Effect templates are read from /dom/effect.txt, one per line, and picked by index. color
        // is the item kind, the same field showItemInfo reads as sparts[3]. Kinds outside 1 to 11
        // match no case and give an empty array.
        String colorMap[] = ResourceLoader.getInstance().readLines("/dom/effect.txt");
        int i = 0;
        int start = 0;
        String text = null;
        java.util.Vector effects = new java.util.Vector();
        int n = 1;
        switch (color) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                // Kinds 1 to 8: each parenthesised group "(a|b|c|d)" becomes one line numbered
                // "[+1]", "[+2]" and so on. Kinds 1 to 3 fill template 4 with a, the others
                // template 8. For example, "(5|12|3|0)" on kind 2 yields "[+1]" plus template 4
                // with '*'→5 and '#'→100, then "," plus template 12 with '*'→3 and '#'→100.
                for (i = 0; i < data.length(); ++i) {
                    if (data.charAt(i) == '(') {
                        start = i + 1;
                        continue;
                    }
                    if (data.charAt(i) != ')') continue;
                    // text keeps the group without its brackets. start is set just past the last
                    // '(' seen, so the group runs from there up to this ')'.
                    String[] parts = UiBuilder.splitString(text = data.substring(start, i), '|');
                    int type = 0;
                    type = (color == 1 || color == 2 || color == 3) ? 4 : 8;
                    int key = UiBuilder.parseIntSafe(parts[0]);
                    String desc = "";
                    if (type < colorMap.length && type > 0) {
                        desc = String.valueOf(desc) + "[+" + n + "]";
                    }
                    desc = String.valueOf(desc) + InventoryScreen.formatEffect(colorMap, type, key, 100);
                    int v1 = UiBuilder.parseIntSafe(parts[1]);
                    int t1 = UiBuilder.parseIntSafe(parts[2]);
                    int vp1 = UiBuilder.parseIntSafe(parts[3]);
                    // A zero fourth field is read as 100, the same default formatEffect is given
                    // for the main part.
                    if (vp1 == 0) {
                        vp1 = 100;
                    }
                    // The second part is added only when its template index is in range and its
                    // value is positive, so "(5|0|0|0)" produces just the numbered main line.
                    if (v1 < colorMap.length && t1 > 0) {
                        desc = String.valueOf(desc) + "," + InventoryScreen.formatEffect(colorMap, v1, t1, vp1);
                    }
                    effects.addElement(desc);
                    // n counts groups, so the k-th group is labelled "[+k]". showItemInfo greys
                    // out lines whose number is above the item's enhancement level.
                    ++n;
                }
                break;
            case 9:
            case 10:
            case 11:
                // Kinds 9 to 11 carry no groups. The whole string is split on '|' and, from field
                // 12 on, each (effect id, value) pair becomes one line, the same layout
                // applyEquipBuff reads for these kinds.
                String[] items = UiBuilder.splitString(data, '|');
                for (i = 12; i < items.length; i += 2) {
                    effects.addElement(InventoryScreen.formatEffect(colorMap, UiBuilder.parseIntSafe(items[i]), UiBuilder.parseIntSafe(items[i + 1]), 100));
                }
                break;
        }
        // The Vector is turned into a String[] through UiBuilder, which showItemInfo walks in
        // order.
        return UiBuilder.vectorToStrings(effects, 0, true);
    }

    /**
     * 替换字符串中第一次出现的字符
     */
    public static final String replaceFirst(String s, char c, String newString) {
        // Only the first occurrence is replaced, and a string without c comes back unchanged. For
        // example, replaceFirst("atk *", '*', "5") gives "atk 5".
        int index = s.indexOf(c);
        StringBuffer temp = new StringBuffer();
        if (index != -1) {
            temp.append(s.substring(0, index));
            temp.append(newString);
            if (index != s.length()) {
                temp.append(s.substring(index + 1));
            }
        } else {
            temp.append(s);
        }
        return temp.toString();
    }

    public static final String formatEffect(String[] effects, int effectId, int value1, int value2) {
        // Template 0 is returned as it is. For ids 1 up to length-1, the first '*' becomes value1
        // and the first '#' becomes value2, so "hit * at #%" with 7 and 100 reads "hit 7 at 100%".
        String s = effects[effectId];
        if (effectId < effects.length && effectId > 0) {
            s = InventoryScreen.replaceFirst(s, '*', String.valueOf(value1));
            s = InventoryScreen.replaceFirst(s, '#', String.valueOf(value2));
        }
        return s;
    }

    private void refreshItems(ItemTemplate[] source) {
        // Display fields are filled in from the main screen's per-type lookups. iconId comes from
        // getItemPrice, the same lookup parseItems uses, so icons stay the same whichever path
        // built the item. Null entries are skipped.
        for(int i = 0; i < source.length; i++){
            if(source[i] != null){
                source[i].label       = this.game.mainScreen.getItemName(source[i].type);
                source[i].equipSlot   = this.game.mainScreen.getItemType(source[i].type);
                source[i].value       = this.game.mainScreen.getItemValue(source[i].type);
                source[i].description = this.game.mainScreen.getItemDescription(source[i].type);
                source[i].iconId      = this.game.mainScreen.getItemPrice(source[i].type);
            }
        }
        // Bag and bank both use the two-column list in widget 1. The equipment state instead shows
        // one slot at a time through the cursor.
        if(this.game.stateCode == 15 || this.game.stateCode == 16){
            this.items = source;
            String[][] rows = new String[this.items.length][2];
            int[] bufColors = new int[this.items.length];
            int[] iconIds = new int[this.items.length];
            for(int i = 0; i < this.items.length; i++){
                rows[i][0] = this.items[i].label;
                rows[i][1] = String.valueOf(this.items[i].stackSize);
                // The row colour is indexed by value, and iconId is what the list draws as the row
                // icon.
                bufColors[i] = ItemTemplate.bindColors[this.items[i].value];
                iconIds[i] = this.items[i].iconId;
            }
            ScrollMenu sm = (ScrollMenu)this.display.get(1);
            sm.setRows(rows);
            sm.setRowIcons(iconIds);
            sm.setRowColors(bufColors);
            // Column offsets 30 and 150 match the ones showBagPanel sets for the "物品" and "数量"
            // titles.
            sm.setColumnOffsets(new int[]{30, 150});

            if(this.game.stateCode == 15){
                // bagSize serves as the bag capacity and bankSize as the bank capacity, the same
                // limits hasRoom checks.
                this.game.dialog.setTextAt(5, "背包大小 " + source.length + " / " + this.player.bagSize);
            }
            else{
                 this.game.dialog.setTextAt(5, "银行大小 " + source.length + " / " + this.player.bankSize);
            }


            // The previous cursor row is kept while it still exists, otherwise it is clamped to
            // the last row. For example, selectedIndex 7 with only 5 rows selects row 4, and an
            // empty list leaves the selection alone.
            if(sm.getCount() > this.selectedIndex){
                sm.selected = this.selectedIndex;
                sm.moveSelection(0);
            }
            else if(sm.getCount() > 0){
                sm.selected = sm.getCount() - 1;
                sm.moveSelection(0);
            }

            TypewriterText tw = (TypewriterText)this.display.get(2);
            if(sm.getCount() > 0){
                // In swap modes 5 and 6, selectedItem must keep the item chosen in the other list,
                // because the swap request in handleBagInput sends its stage and position.
                if(this.actionType != 6 && this.actionType != 5){
                    this.selectedItem = this.items[sm.selected];
                }
                // The description widget always follows the highlighted row, even when
                // selectedItem is held for a swap.
                tw.setText(this.describeItem(this.items[sm.selected]));
            }
        }
        else if(this.game.stateCode == 18){
            // The equipment view ignores source and indexes equippedItems by the slot cursor. The
            // same-type selector in widget 3 stays closed until showSameTypeItems opens it.
            this.items = this.player.equippedItems;
            ScrollMenu sm = (ScrollMenu)this.display.get(3);
            TypewriterText tw = (TypewriterText)this.display.get(2);
            sm.enabled = false;
            sm.visible3 = true;
            this.selectedItem = this.items[this.cursor];
            tw.setText(this.describeItem(this.selectedItem));
        }
    }

    private void setStage(byte newStage) {
        // stage is stored before the 321 request is sent, because the 321 case in handlePacket
        // uses this.stage to decide which list the reply fills. Values other than 1 to 3 only
        // store the stage and send nothing.
        this.stage = newStage;
        switch (this.stage) {
            case 1:
                this.game.sendString(321, "1");
                break;
            case 2:
                this.game.sendString(321, "2");
                return;
            case 3:
                this.game.sendString(321, "3");
        }
    }

    public final void handlePacket(Packet packet) {
        try {
            // Every case that reads the body skips its first six characters (substring(6),
            // charAt(6)), so the payload proper starts at index 6. Any exception in a case is
            // printed and the rest of that packet is dropped.
            String data = new String(packet.body, "UTF-8");
            switch (packet.type) {
                //===== 使用物品回复 =====
                case 58: {
                    // An item-use reply asks for the bag again and clears the pending action. The
                    // 321 reply then redraws the list with the new stack counts.
                    this.setStage((byte)2);
                    this.actionType = 15;
                    break;
                }
                //===== 领取奖品回复 =====
                case 75: {
                    // Clearing firstOpen makes later 329 item-info replies be ignored until an
                    // info request sets it again. cityScene.handleReward decides whether anything
                    // more happens here.
                    this.firstOpen = false;
                    if (this.game.cityScene.handleReward(data)) break;
                    return;
                }
                //===== 物品分解 =====
                case 103: {
                    // Character 6 holds "1" on success. The fields are split from index 6, so
                    // pt[1] is the new item's id, pt[2] its name and pt[11] the count. An id the
                    // main screen does not know yet is looked up with 329 before the bag is
                    // requested again.
                    if (data.substring(6, 7).equals("1")) {
                        String[] pt = UiBuilder.splitString(data.substring(6), '|');
                        this.pendingMessage = "成功分解出 " + pt[11] + "个" + pt[2];
                        if (!this.game.mainScreen.hasItem(UiBuilder.parseIntSafe(pt[1]))) {
                            this.game.sendString(329, pt[1]);
                        }
                        this.stage = 2;
                        // The stage is set here and sent as an int, not through setStage, so the
                        // 321 reply still parses as bag contents.
                        this.game.sendInt(321, this.stage);
                        this.game.dialog.showConnecting();
                        break;
                    }
                    // On failure, character 7 gives the reason: "1" for level and "2" for bag
                    // space. Any other code shows nothing.
                    if (data.substring(7, 8).equals("1")) {
                        this.game.dialog.showMessage("等级不足以分解此装备", true);
                        break;
                    }
                    if (!data.substring(7, 8).equals("2")) break;
                    this.game.dialog.showMessage("背包空间不足", true);
                    break;
                }
                //===== 禁止交易时转交战斗界面处理 =====
                case 39:
                case 356:
                case 357:
                    // These types are handled only when noTrade is set, and then passed to
                    // fightScreen. Otherwise they are dropped.
                    if (!this.noTrade) break;
                    this.game.fightScreen.handlePacket(packet);
                    return;
                //===== 物品数据(装备/背包/银行) =====
                case 321: {
                    // Before the equipment list is replaced, each old item's buffs are cleared
                    // with remove=true, so values from items no longer worn do not stay in
                    // statSlots.
                    if (this.stage == 1) {
                        ItemTemplate[] equip = this.player.equippedItems;
                        for (int i = 0; i < equip.length; ++i) {
                            this.applyEquipBuff(this.player, equip[i], true);
                        }
                    }
                    // parseItems tags every entry with this.stage, which later requests use as the
                    // source list code.
                    this.items = this.parseItems(data, this.stage);
                    if (this.stage == 2) {
                        this.player.bagItems = this.items;
                        this.waitingBag = false;
                    } else if (this.stage == 3) {
                        this.player.storageItems = this.items;
                        this.waitingBank = false;
                    } else if (this.stage == 1) {
                        this.player.equippedItems = this.items;
                        this.waitingEquip = false;
                        // Equipped entries get their name, slot, value and description here,
                        // because the redraw below may target the bag or bank list instead of
                        // equippedItems. checkWeaponUpdate then reloads the player's appearance if
                        // the weapon or chest changed.
                        for (int i = 0; i < this.player.equippedItems.length; ++i) {
                            if (this.player.equippedItems[i] == null) continue;
                            this.player.equippedItems[i].label        = this.game.mainScreen.getItemName(this.player.equippedItems[i].type);
                            this.player.equippedItems[i].equipSlot    = this.game.mainScreen.getItemType(this.player.equippedItems[i].type);
                            this.player.equippedItems[i].value        = this.game.mainScreen.getItemValue(this.player.equippedItems[i].type);
                            this.player.equippedItems[i].description  = this.game.mainScreen.getItemDescription(this.player.equippedItems[i].type);
                        }
                        this.checkWeaponUpdate();
                    }
                    // Refresh requests are chained one at a time. Each reply clears its own flag:
                    // the bag reply clears waitingBag, the bank reply clears waitingBank and the
                    // equipment reply clears waitingEquip. The next flag still set is then
                    // requested, in the order bag, bank, equipment. The list is redrawn only once
                    // all three flags are clear.
                    if (this.waitingBag) {
                        this.setStage((byte)2);
                        return;
                    } else if (this.waitingBank) {
                        this.setStage((byte)3);
                        return;
                    } else if (this.waitingEquip) {
                        this.setStage((byte)1);
                        return;
                    } else {
                        // With every flag clear, the redraw uses the list for the current panel.
                        // In the equipment state items keeps whatever was just parsed, and
                        // refreshItems uses equippedItems anyway.
                        if (this.game.stateCode == 15) {
                            this.items = this.player.bagItems;
                        } else if (this.game.stateCode == 16) {
                            this.items = this.player.storageItems;
                        }
                        this.game.mainScreen.refreshItemNames();
                        if (this.display.hasHero) {
                            this.game.dialog.resetSelection(1);
                        }
                    }
                    this.refreshItems(this.items);
                    // A message queued by an earlier reply, such as the decompose result, is shown
                    // once after the final refresh and then cleared.
                    if (this.pendingMessage.length() <= 0) break;
                    this.game.dialog.showMessage(this.pendingMessage, true);
                    this.pendingMessage = "";
                    return;
                }
                //===== 金钱更新 =====
                case 51: {
                    // On success ('1' at index 6) the player's money is read from index 7 onward.
                    // Either way the bag is requested again.
                    if (data.charAt(6) == '1') {
                        this.player.energy = UiBuilder.parseIntSafe(data.substring(7));
                    }
                    this.setStage((byte)2);
                    this.actionType = 15;
                    break;
                }
                //===== 物品信息 =====
                case 329: {
                    // Own items pass their enhancement level (durability) and bind state. Another
                    // player's item shows as unenhanced and takes its bind state from the reply,
                    // which -1 selects.
                    if (!this.firstOpen) break;
                    if (this.isBagView) {
                        this.showItemInfo(this.selectedItem.durability, data, this.selectedItem.bindState);
                        break;
                    }
                    this.showItemInfo(0, data, -1);
                    break;
                }
                //===== 添加好友回复 =====
                case 312: {
                    // Character 6 "1" means added. Otherwise character 7 gives the reason (1, 2 or
                    // 3), and unknown codes show nothing.
                    this.game.dialog.resetSelection(0);
                    if (data.substring(6, 7).equals("1")) {
                        this.game.dialog.showMessage("加好友成功", true);
                        break;
                    }
                    if (data.substring(7, 8).equals("1")) {
                        this.game.dialog.showMessage("无此玩家", true);
                        break;
                    }
                    if (data.substring(7, 8).equals("2")) {
                        this.game.dialog.showMessage("此好友已存在", true);
                        break;
                    }
                    if (!data.substring(7, 8).equals("3")) break;
                    this.game.dialog.showMessage("已达到上限", true);
                    break;
                }
                //===== 邀请入会 =====
                case 168: {
                    // The whole two-character code after the header decides the message. Unlisted
                    // codes show nothing.
                    if (data.substring(6).equals("01")) {
                        this.game.dialog.showMessage("对方不在线", true);
                        break;
                    }
                    if (data.substring(6).equals("02")) {
                        this.game.dialog.showMessage("对方已有公会", true);
                        break;
                    }
                    if (data.substring(6).equals("03")) {
                        this.game.dialog.showMessage("公会人数已满", true);
                        break;
                    }
                    if (!data.substring(6).equals("11")) break;
                    this.game.dialog.showMessage("邀请已发送", true);
                    break;
                }
                //===== 卖出物品 =====
                case 253: {
                    // On success the money is read from index 8. The list for the current panel is
                    // then requested again, stage 2 for the bag and 3 for the bank.
                    if (data.charAt(6) == '1') {
                        this.player.energy = UiBuilder.parseIntSafe(data.substring(8));
                        GameUtils.logMessage("物品成功卖出,现金:" + this.player.energy);
                    }
                    if (this.game.stateCode == 15) {
                        this.stage = 2;
                    } else if (this.game.stateCode == 16) {
                        this.stage = 3;
                    }
                    this.game.sendInt(321, this.stage);
                    return;
                }
                //===== 其他玩家装备 =====
                case 145: {
                    this.game.dialog.resetSelection(0);
                    // Four fields per equipment slot: [0] item type (0 means empty, also sent in
                    // 329 lookups), [1] index into bindOutlineColors, [2] label, [3] icon id.
                    // drawEquipView and handleEquipInput read it as slot*4 plus offset.
                    this.stallItems = UiBuilder.splitString(data.substring(6), '|');
                    return;
                }
                //===== 装备操作结果 =====
                case 322:
                case 323:
                case 324:
                case 325:
                case 326:
                case 327:
                case 328: {
                    // On success the action is cleared and the panel is restored only when
                    // savedZone is bag, bank or equipment. On '0', character 7 "1" gives the level
                    // message and anything else the generic failure.
                    if (data.charAt(6) == '1') {
                        this.actionType = 15;
                        if (this.savedZone != 16 && this.savedZone != 18 && this.savedZone != 15) break;
                        this.game.setStateCode(this.savedZone);
                        break;
                    }
                    if (data.charAt(6) == '0') {
                        if (data.charAt(7) == '1') {
                            this.game.dialog.showMessage("等级不够", true);
                            break;
                        }
                        this.game.dialog.showMessage("装备失败", true);
                    }
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void showItemInfo(final int level, final String data, final int bindState) {
        // Reply fields after the header: [1] item id (icon), [2] name, [3] kind, [4] level
        // requirement, [5] colour index, [6] bind state, [9] extra text, [12] attack or defence.
        // lines and typeIds grow in step, so entry k of one is the colour of entry k of the other.
        this.game.dialog.resetSelection(0);
        String[] sparts = UiBuilder.splitString(data.substring(6), '|');
        java.util.Vector lines = new java.util.Vector();
        java.util.Vector typeIds = new java.util.Vector();
        lines.addElement(sparts[2]);
        typeIds.addElement(new Integer(ItemTemplate.bindOutlineColors[UiBuilder.parseIntSafe(sparts[5])]));
        lines.addElement("级别需求:" + sparts[4]);
        // The requirement line turns red when player.level is below field 4.
        typeIds.addElement(new Integer((this.player.level >= UiBuilder.parseIntSafe(sparts[4])) ? 0x590200 : 0xFF0000));
        // Variant 0 with kind 3, or variant 1 with kind 2, is flagged as limited to the other
        // variant. These pairings match the ones equipItem refuses by equipSlot.
        if ((this.player.variant == 0 && UiBuilder.parseIntSafe(sparts[3]) == 3) || (this.player.variant == 1 && UiBuilder.parseIntSafe(sparts[3]) == 2)) {
            lines.addElement("只适用" + ((this.player.variant == 0) ? "女" : "男") + "性角色");
            typeIds.addElement(new Integer(0xFF0000));
        }
        // A negative bindState means the value comes from the reply's field 6 instead of the
        // caller.
        if (bindState < 0) {
            lines.addElement("绑定:" + ItemTemplate.bindStatusNames[UiBuilder.parseIntSafe(sparts[6])]);
        } else {
            lines.addElement("绑定:" + ItemTemplate.bindStatusNames[bindState]);
        }
        typeIds.addElement(new Integer(0x590200));
        switch (Integer.parseInt(sparts[3])) {
            default:
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8: {
                // Kinds 1 to 3 show field 12 as attack and kinds 4 to 8 as defence, the same split
                // describeItem uses for slots.
                if (Integer.parseInt(sparts[3]) <= 3) {
                    lines.addElement("攻击:" + sparts[12]);
                    typeIds.addElement(new Integer(0x590200));
                } else {
                    lines.addElement("防御:" + sparts[12]);
                    typeIds.addElement(new Integer(0x590200));
                }
                String[] effectsLevel2;
                // parseEffects gets the whole reply, header included, because it only scans for
                // parenthesised groups. The enhancement line and effects appear only when at least
                // one effect exists.
                if ((effectsLevel2 = InventoryScreen.parseEffects(data, Integer.parseInt(sparts[3]))).length != 0) {
                    if (level == 0) {
                        lines.addElement("未经强化");
                        typeIds.addElement(new Integer(0x590200));
                    } else {
                        lines.addElement("强化:" + level);
                        typeIds.addElement(new Integer(0x590200));
                    }
                    for (int z = 0; z < effectsLevel2.length; ++z) {
                        if (effectsLevel2[z].length() > 0) {
                            lines.addElement(" " + effectsLevel2[z]);
                            // Effect z is drawn in the normal colour when the enhancement level is
                            // at least z+1, otherwise grey. At level 2 with three effects, the
                            // first two show as active and the third as grey.
                            typeIds.addElement(new Integer((level >= z + 1) ? 0x590200 : 0x818181));
                        }
                    }
                    break;
                }
                break;
            }
            case 9:
            case 10:
            case 11: {
                String[] effectsLevel2;
                int z = (effectsLevel2 = InventoryScreen.parseEffects(data, Integer.parseInt(sparts[3]))).length;
                for (int k = 0; k < z; ++k) {
                    if (effectsLevel2[k].length() > 0) {
                        lines.addElement(" " + effectsLevel2[k]);
                        typeIds.addElement(new Integer(0x590200));
                    }
                }
                break;
            }
        }
        // Field 9 is added as a last line only when it is non-empty.
        if (sparts[9].length() > 0) {
            lines.addElement(sparts[9]);
            typeIds.addElement(new Integer(0x590200));
        }
        int[] ids = new int[typeIds.size()];
        for (int z = 0; z < ids.length; ++z) {
            ids[z] = ((Integer)typeIds.elementAt(z)).intValue();
        }
        OptionPopup menu;
        (menu = new OptionPopup(null, "", 0, GameConfig.screenWidth - 20)).setPosition(GameConfig.screenWidth >> 1, 48);
        menu.confirmIcon = this.game.dialog.iconImage;
        menu.setItems(UiBuilder.vectorToStrings(lines, 1, true), 130);
        menu.setWidth(164);
        menu.confirmIcon = this.game.dialog.iconImage;
        menu.useColors = true;
        menu.itemColors = ids;
        menu.wrapText(164, 230);
        menu.itemIcons = new int[]{this.game.mainScreen.getItemPrice(UiBuilder.parseIntSafe(sparts[1]))};
        this.display.add(menu);
    }

    public final void paint(final Graphics g) {
        // Nothing is drawn until onShow has built the layout for the current state: a 144 reply
        // switches to 19 from the reader thread while the previous screen's widgets are shown.
        if (!this.game.stateChanged) {
            return;
        }
        // Bag and bank share one drawing path through the widget list. Equipment and info panels
        // draw their own content around it.
        switch (this.game.stateCode) {
            case 15:
            case 16:
                this.game.dialog.drawBackground(g, false);
                this.game.dialog.drawLevelIndicators(g, 3, 1, false);
                this.display.drawAll(g);
                return;
            case 18:
                this.drawEquipView(g);
                return;
            case 19:
                if (this.isBagView) {
                    this.drawCharacterView(g);
                    return;
                }
                this.drawOtherInfoView(g);
        }
    }

    /**
     * 解析服务器下发的物品列表
     */
    public final ItemTemplate[] parseItems(final String data, final byte stage) {
        byte n = 0;
        // Each record is 9 characters after the 6-character header: 4 for type, 2 for durability
        // (enhancement level), 2 for stack size and 1 for bind state. For example, "002803010"
        // gives type 28, level 3, stack 1, bind 0, and a 24-character body holds (24-6)/9 = 2
        // records.
        final ItemTemplate[] array = new ItemTemplate[(data.length() - 6) / 9];
        for (int i = 6; i < data.length(); i += 9) {
            array[n] = new ItemTemplate();
            array[n].type = (short)UiBuilder.parseIntRange(data, i, i + 4);
            array[n].durability = (short)UiBuilder.parseIntRange(data, i + 4, i + 6);
            array[n].stackSize = (short)UiBuilder.parseIntRange(data, i + 6, i + 8);
            array[n].bindState = (byte)UiBuilder.parseIntRange(data, i + 8, i + 9);
            array[n].iconId = this.game.mainScreen.getItemPrice(array[n].type);
            // rarity stores the entry's position in the list, and enchantLevel stores the stage.
            // Position and stage together form the item address sent in the 322 to 328 requests.
            array[n].rarity = n;
            array[n].enchantLevel = stage;
            GameUtils.logMessage("位置:" + array[n].rarity + " 物品ID:" + array[n].type + " 升级:" + array[n].durability + " 数量:" + array[n].stackSize + " 绑定:" + array[n].bindState);
            ++n;
        }
        return array;
    }

    public final void onShow() {
        // The layout is built only once per state change: later calls return while stateChanged is
        // already true. update and paint wait for this flag, so input and drawing never see the
        // previous state's widgets.
        if (this.game.currentScreen != this || this.game.stateChanged) {
            return;
        }
        this.game.stateChanged = true;
        // A pending equip is applied to the player's stats before any panel reads them.
        if (this.pendingEquip) {
            this.pendingEquip = false;
            this.recalcEquipBonus();
        }
        switch (this.game.stateCode) {
            case 15:
            case 16:
                this.showBagPanel();
                return;
            case 18:
                this.showEquipPanel();
                return;
            case 19:
                this.showInfoPanel();
        }
    }

    /**
     * 获取底部标签栏名称
     */
    private String[] getMenuNames() {
        // Tabs are only cut from the end, so the remaining indices still line up with the {19, 18,
        // 15, 16} states in moveSelection. Another player gets the equipment tab only when more
        // than six stats came back, and the bank tab appears only with hasBank.
        if (!this.isBagView) {
            if (this.playerStats.length > 6) {
                return new String[]{tabNames[0], tabNames[1]};
            }
            return new String[]{tabNames[0]};
        } else {
            if (this.hasBank) {
                return this.tabNames;
            }
            return new String[]{tabNames[0], tabNames[1], tabNames[2]};
        }
    }

    /**
     * 获取社交菜单选项
     */
    private String[] getChatMenu() {
        // Chat and team invite need more than six stats. Add friend is always offered, and guild
        // invite needs guildRank 3 or more. handleInfoInput maps the chosen text back through
        // chatMenuNames, so list order does not matter.
        java.util.Vector v = new java.util.Vector();
        if (this.playerStats.length > 6) {
            v.addElement(this.chatMenuNames[0]);
        }
        v.addElement(this.chatMenuNames[1]);
        if (this.playerStats.length > 6) {
            v.addElement(this.chatMenuNames[2]);
        }
        if (this.player.guildRank >= 3 && this.playerStats.length >= 7) {
            v.addElement(this.chatMenuNames[3]);
        }
        return UiBuilder.vectorToStrings(v, 0, true);
    }

    /**
     * 判断是否可装备
     */
    public static final boolean isWearable(ItemTemplate item) {
        // Slots 0 to 11 count as wearable here, while equipItem itself only proceeds for slots 1
        // to 11.
        return InventoryScreen.isEquipType(item.equipSlot);
    }

    /**
     * 判断装备槽类型是否可装备（0~11）
     */
    public static final boolean isEquipType(final int equipSlot) {
        switch (equipSlot) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11: {
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * 判断物品是否可使用
     */
    public final boolean canUseItem(final ItemTemplate item) {
        // The listed ids are always usable and 28, 44, 5002 and 5003 never are. Any other item is
        // usable only when its equipSlot is 12.
        switch (item.type) {
            case 151:
            case 152:
            case 153:
            case 154:
            case 155:
            case 157:
            case 165:
            case 166:
            case 167: {
                return true;
            }
            case 28:
            case 44:
            case 5002:
            case 5003: {
                return false;
            }
            default:
                if (item.equipSlot == 12) {
                    return true;
                }
                return false;
        }
    }

    /**
     * 判断物品绑定状态是否允许拍卖和邮寄
     */
    public static final boolean isStackable(ItemTemplate item) {
        // Bind states 0, 1 and 3 pass. buildActions offers auction and mail only for these.
        return item.bindState == 0 || item.bindState == 1 || item.bindState == 3;
    }

    /**
     * 构建物品操作菜单
     */
    private String[] buildActions(final int n, final ItemTemplate obj) {
        // The returned strings go back to handleAction, which finds actionType with indexOf on
        // actionNames, so each entry must be an exact actionNames element. Info is always first.
        final java.util.Vector v = new java.util.Vector();
        v.addElement(this.actionNames[7]);
        // Types 5004 to 5024 get only info and prize claim, whatever the panel.
        if (obj.type >= 5004 && obj.type <= 5024) {
            v.addElement(this.actionNames[14]);
            return UiBuilder.vectorToStrings(v, 0, true);
        }
        // n is the state code. Equip, enhance, decompose, auction and mail are not offered from
        // the equipment panel. Slots 9 to 11 are never offered enhance or decompose.
        if (n != 18) {
            if (InventoryScreen.isWearable(obj) && !this.noTrade) {
                v.addElement(this.actionNames[2]);
                if (obj.equipSlot != 9 && obj.equipSlot != 10 && obj.equipSlot != 11) {
                    v.addElement(this.actionNames[12]);
                    // Decompose is offered only in the bag, and depends on the value of
                    // selectedItem rather than obj.
                    if (n == 15 && this.selectedItem.value > 1) {
                        v.addElement(this.actionNames[13]);
                    }
                }
            }
            if (InventoryScreen.isStackable(obj) && !this.noTrade) {
                v.addElement(this.actionNames[9]);
                v.addElement(this.actionNames[11]);
            }
        }
        // Bag items can be used, sold, put in or swapped with the bank (when hasBank) and dropped.
        // Bank items can be moved, swapped or dropped. Equipped items can be replaced and, on the
        // player's own view only, unequipped to bank or bag, enhanced or dropped.
        if (n == 15) {
            if (this.canUseItem(obj)) {
                v.addElement(this.actionNames[0]);
            }
            if (!this.noTrade) {
                v.addElement(this.actionNames[10]);
            }
            if (this.hasBank) {
                v.addElement(this.actionNames[3]);
                v.addElement(this.actionNames[5]);
            }
            v.addElement(this.actionNames[1]);
        } else if (n == 16) {
            v.addElement(this.actionNames[4]);
            v.addElement(this.actionNames[6]);
            v.addElement(this.actionNames[1]);
        } else if (n == 18) {
            if (!this.noTrade) {
                v.addElement(this.actionNames[8]);
            }
            if (this.isBagView) {
                if (this.hasBank) {
                    v.addElement(this.actionNames[3]);
                }
                if (!this.noTrade) {
                    v.addElement(this.actionNames[4]);
                    if (InventoryScreen.isWearable(obj) && obj.equipSlot != 9 && obj.equipSlot != 10 && obj.equipSlot != 11) {
                        v.addElement(this.actionNames[12]);
                    }
                }
                v.addElement(this.actionNames[1]);
            }
        }
        return UiBuilder.vectorToStrings(v, 0, true);
    }

    /**
     * 初始化背包/银行界面
     */
    private void showBagPanel() {
        // Bag and bank share layout 15, and the tab is set to 2 or 3 to match. Widget order: 0
        // tabs, 1 item list, 2 description, 3 action menu, 4 quantity picker, 5 size label.
        // handleBagInput only acts while all six are present.
        this.game.dialog.loadLayout(15);
        this.display.select(1);
        this.game.dialog.setItemsAt(0, this.getMenuNames());
        this.display.get(0).selected = ((this.game.stateCode == 15) ? 2 : 3);
        ScrollMenu sm = (ScrollMenu)this.display.get(1);
        sm.visible3 = false;
        sm.title = new String[]{"物品", "数量"};
        sm.setColumnOffsets(new int[]{30, 150});
        TabBar tabs = (TabBar)this.display.get(0);
        tabs.badgeHeight = 260;
        TypewriterText tw = (TypewriterText)this.display.get(2);
        tw.setWidth(GameConfig.screenWidth - 45);
        tw.autoFit = true;
        tw.waitAtEnd = false;
        tw.loopWhenDone  = false;
        Label text = (Label)this.display.get(5);
        text.textColor = 0xFBD584;
        // In swap modes the tab bar is replaced by a label. moveSelection only switches tabs when
        // widget 0 is a type-9 tab bar, so the panel cannot be left sideways in the middle of a
        // swap.
        if(this.actionType == 6 || this.actionType == 5){
            this.display.removeAt(0);
            String msg = (this.actionType == 6) ? "背包" : "银行";
            Label btn = this.game.dialog.newLabel("与" + msg + "进行物品交换", GameConfig.screenWidth >> 1, 8, 17, 0);
            btn.frameHeight = 0x107;
            this.display.insertAt(btn, 0);
        }
        this.display.select(1);
        // A pending list is requested and drawn when its 321 reply arrives. Otherwise the cached
        // list for the panel is shown at once.
        if(this.waitingBag){
            this.game.dialog.showConnecting();
            this.setStage((byte)2);
        }
        else if(this.waitingBank){
            this.setStage((byte)3);
            this.game.dialog.showConnecting();
        }
        else if(this.game.stateCode == 15){
            this.refreshItems(this.player.bagItems);
        }
        else{
            this.refreshItems(this.player.storageItems);
        }
    }

    /**
     * 初始化装备栏界面
     */
    private void showEquipPanel() {
        // inEquipMode makes the bank, bag and drop actions in handleAction act on an equipped item
        // rather than a list entry. It is cleared by sideways tab moves and on exit.
        this.inEquipMode = true;
        this.game.dialog.loadLayout(this.game.stateCode);
        this.game.dialog.setItemsAt(0, this.getMenuNames());
        this.display.get(0).selected = 1;
        this.display.select(1);
        ScrollMenu sm = (ScrollMenu)this.display.get(3);
        sm.enabled = false;
        TypewriterText tw = (TypewriterText)this.display.get(2);
        // The description shows one line per page and loops, unlike the bag panel's auto-fitting
        // text.
        tw.autoFit = false;
        tw.loopWhenDone  = true;
        tw.waitAtEnd = true;
        tw.setLinesPerPage(1);
        tw.setWidth(GameConfig.screenWidth - 45);
        if(this.isBagView){
            // Pending lists are requested in the order bag, bank, equipment, the same order the
            // 321 chain uses. The slots are drawn straight away only when nothing is pending.
            if(this.waitingBag){
                this.game.dialog.showConnecting();
                this.setStage((byte)2);
            }
            else if(this.waitingBank){
                this.setStage((byte)3);
                this.game.dialog.showConnecting();
            }
            else if(this.waitingEquip){
                this.setStage((byte)1);
                this.game.dialog.showConnecting();
            }
            else{
                this.refreshItems(this.player.equippedItems);
            }
        }
        else{
            tw.enabled = false;
            sm.enabled = false;
            // Another player's equipment is requested once with 145. stallItems stays cached until
            // the player leaves the panel, where it is set to null.
            if(this.stallItems == null){
                this.game.sendString(145, GameUtils.normalizeKey(this.selectedPlayer));
                this.game.dialog.showConnecting();
            }
        }
    }

    /**
     * 初始化角色信息界面
     */
    private void showInfoPanel(){
        this.game.dialog.loadLayout(this.game.stateCode);
        this.game.dialog.setItemsAt(0, getMenuNames());
        this.display.get(0).selected = 0;
        this.display.select(0);
        TabBar tabs = (TabBar)this.display.get(0);
        tabs.badgeHeight = 260;
        // bounds is computed from the tab bar's size but is not read afterwards.
        int[] bounds = {5, 5, tabs.getWidth3() - 10, tabs.badgeHeight - 10};
        this.player.setFacing(1);
        // Official rank names are read from /dom/offical.txt and indexed by rank. The draw methods
        // load them again if this field is still null.
        this.officialNames = ResourceLoader.getInstance().readLines("/dom/offical.txt");
        if(!this.isBagView){
            this.game.dialog.setItemsAt(1, this.getChatMenu());
            if(this.playerStats.length > 7){
                this.mountView = new PlayerCharacter();
                // Stats 6 to 9 supply the appearance ids and level passed to loadPersonAppearance.
                // They are read only when more than seven stats arrived.
                int tid = UiBuilder.parseIntSafe(this.playerStats[6]);
                int aid = UiBuilder.parseIntSafe(this.playerStats[7]);
                int rid = UiBuilder.parseIntSafe(this.playerStats[8]);
                int level = UiBuilder.parseIntSafe(this.playerStats[9]);
                this.game.dialog.loadPersonAppearance(this.mountView, tid, aid, rid, level);
                this.mountView.setAction(0);
                return;
            }
        }
        else{
            // The player's own action and frame are saved and reset to 0 while the portrait is
            // shown. handleInfoInput restores them when the panel is left during battle.
            this.savedPos[0] = this.player.action;
            this.savedPos[1] = this.player.actionFrame;
            this.player.action = 0;
            this.player.actionFrame = 0;
        }
    }

    /**
     * 获得物品战斗增幅(强化 - 当前)
     */
    public final int getBattleDiff(final ItemTemplate obj) {
        // For slots 1 to 8, the item is compared with the first equipped item in the same slot,
        // where any two weapon slots (1 to 3) count as the same. The result is (base + enhancement
        // of obj) minus the same for the worn item. Base 40 with +6 against worn base 35 with +5
        // gives 6. In other cases the base stat is returned.
        switch (obj.equipSlot) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:{
                for (int i = 0; i < this.player.equippedItems.length; ++i) {
                    if ((obj.equipSlot <= 3 && this.player.equippedItems[i].equipSlot <= 3) || obj.equipSlot == this.player.equippedItems[i].equipSlot) {
                        return this.game.mainScreen.getItemBaseStat(obj.type) + this.getEnhanceBonus(obj) - (this.game.mainScreen.getItemBaseStat(this.player.equippedItems[i].type) + this.getEnhanceBonus(this.player.equippedItems[i]));
                    }
                }
                break;
            }
        }
        return this.game.mainScreen.getItemBaseStat(obj.type);
    }

    /**
     * 生成物品描述文本
     */
    public final String describeItem(final ItemTemplate obj) {
        String s = "";
        // A null item gives an empty string. Slot 0 and other slots outside 1 to 11 get only the
        // price and description.
        if (obj != null) {
            switch (obj.equipSlot) {
                case 1:
                case 2:
                case 3: {
                    final int n = this.game.mainScreen.getItemBaseStat(obj.type);
                    final int n2 = this.getBattleDiff(obj);
                    final String[] array = UiBuilder.splitString(this.game.mainScreen.getItemRecord(obj.type), '|');
                    final int int1 = UiBuilder.parseIntSafe(array[4]);
                    String s2 = String.valueOf(s) + " 攻击" + (n + this.getEnhanceBonus(obj));
                    // A non-zero difference is appended with the "<1(" marker when negative and
                    // "<2(+" when positive, so -3 reads "<1(-3)> " and 6 reads "<2(+6)> ".
                    if (n2 != 0) {
                        s2 = String.valueOf(s2) + ((n2 < 0) ? "<1(" : "<2(+") + n2 + ")> ";
                    }
                    String s3 = String.valueOf(s2) + " 级别:";
                    // Field 4 of the item record is compared with player.level, and the "<1"
                    // marker is used when it is above the player's level.
                    s = String.valueOf(s3) + ((int1 > this.player.level) ? "<1" : "<2") + int1 + ">";
                    break;
                }
                case 4:
                case 5:
                case 6:
                case 7:
                case 8: {
                    final int n = this.game.mainScreen.getItemBaseStat(obj.type);
                    final int n2 = this.getBattleDiff(obj);
                    final String[] array = UiBuilder.splitString(this.game.mainScreen.getItemRecord(obj.type), '|');
                    final int int1 = UiBuilder.parseIntSafe(array[4]);
                    String s2 = String.valueOf(s) + " 防御" + (n + this.getEnhanceBonus(obj));
                    if (n2 != 0) {
                        s2 = String.valueOf(s2) + ((n2 < 0) ? "<1(" : "<2(+") + n2 + ")> ";
                    }
                    String s3 = String.valueOf(s2) + " 级别:";
                    s = String.valueOf(s3) + ((int1 > this.player.level) ? "<1" : "<2") + int1 + ">";
                    break;
                }
                case 9:
                case 10:
                case 11: {
                    final int int1 = UiBuilder.parseIntSafe(UiBuilder.splitString(this.game.mainScreen.getItemRecord(obj.type), '|')[4]);
                    final String s4 = String.valueOf(s) + " 级别:";
                    s = String.valueOf(s4) + ((int1 > this.player.level) ? "<1" : "<2") + int1 + ">";
                    break;
                }
            }
            if (obj.type != 0) {
                // The sell price shown is getItemPrice/10, the same divisor handleAction uses for
                // the sale confirmation. A price of 250 shows 25.
                s = String.valueOf(s) + " 卖价:" + this.game.mainScreen.getItemPrice(obj.type) / 10;
            }
            s = String.valueOf(s) + " " + obj.description;
        }
        return s;
    }

    /**
     * 是否为武器类（装备槽1~3）
     */
    public final boolean isWeapon(final ItemTemplate obj) {
        // Slots 1, 2 and 3 count as weapons for slot matching, equip replacement and the bank-room
        // check.
        return obj.equipSlot == 2 || obj.equipSlot == 1 || obj.equipSlot == 3;
    }

    /**
     * 显示同类装备选择菜单
     */
    private void showSameTypeItems() {
        // Slot cursor 0 matches any weapon, and cursor k above 0 matches equipSlot k+3, so cursor
        // 2 lists slot-5 items. Bank items are added only with hasBank. Each entry keeps the stage
        // it was parsed with, which selectTarget uses to know its source.
        java.util.Vector matched = new java.util.Vector();
        ScrollMenu sm = (ScrollMenu)this.display.get(3);
        for (int i = 0; i < this.player.bagItems.length; ++i) {
            if (this.isWeapon(this.player.bagItems[i]) && this.cursor == 0) {
                matched.addElement(this.player.bagItems[i]);
            } else if (this.player.bagItems[i].equipSlot == this.cursor + 3) {
                matched.addElement(this.player.bagItems[i]);
            }
        }
        if (this.hasBank) {
            for (int i = 0; i < this.player.storageItems.length; ++i) {
                if (this.isWeapon(this.player.storageItems[i]) && this.cursor == 0) {
                    matched.addElement(this.player.storageItems[i]);
                } else if (this.player.storageItems[i].equipSlot == this.cursor + 3) {
                    matched.addElement(this.player.storageItems[i]);
                }
            }
        }
        // filteredItems and the selector rows are built in the same order, so the selector index
        // picks the item. When nothing matches, the selector stays closed and a message is shown.
        if (matched.size() > 0) {
            this.filteredItems = new ItemTemplate[matched.size()];
            String[] rows = new String[matched.size()];
            int[] bufColors = new int[matched.size()];
            int[] iconIds = new int[matched.size()];
            for (int i = 0; i < matched.size(); ++i) {
                ItemTemplate item = (ItemTemplate)matched.elementAt(i);
                this.filteredItems[i] = item;
                rows[i] = item.label;
                bufColors[i] = ItemTemplate.bindColors[item.value];
                iconIds[i] = item.iconId;
            }
            sm.enabled = true;
            sm.setItems(rows);
            sm.setRowColors(bufColors);
            sm.setRowIcons(iconIds);
            this.display.select(3);
            TypewriterText tw = (TypewriterText)this.display.get(2);
            tw.setText(this.describeItem(this.filteredItems[0]));
        } else {
            this.game.dialog.showMessage("未找到同类装备", true);
        }
    }

    /**
     * 处理背包/银行界面按键
     */
    private void handleBagInput() {
        // A non-negative n is the answer to a confirmation dialog. 2 runs the pending drop, sale,
        // decompose or bound equip. 3 cancels it. 1 after a prize claim asks for the bag again.
        byte n = this.game.dialog.handleSelectKey(1, this.key);
        if (n != -1) {
            if(n == 2){
                QuantityPicker picker = (QuantityPicker)this.display.get(4);
                if(this.actionType == 1){
                    // Drop request: stage digit, then the position and count each padded to two
                    // digits. Stage 2, position 5 and count 3 give "20503".
                    this.game.sendString(322, new StringBuffer().append(this.selectedItem.enchantLevel).append(UiBuilder.padLeft(this.selectedItem.rarity, 2)).append(UiBuilder.padLeft(picker.selected, 2)).toString());
                }
                else if(this.actionType == 10){
                    this.savedZone = this.game.stateCode;
                    this.game.sendString(253, new StringBuffer().append(this.selectedItem.enchantLevel).append("|").append(this.selectedItem.rarity).append("|").append(picker.selected).toString());
                }
                else if(this.actionType == 13){
                    this.game.sendInt(103, this.selectedItem.rarity);
                }
                else if(this.actionType == 2){
                    this.equipItem(this.selectedItem);
                    // Bound-item equips finish here after the warning. pendingEquip makes the next
                    // onShow recompute stats.
                    this.pendingEquip = true;
                }
                this.game.dialog.showConnecting();
            }
            else if(n == 3){
                this.actionType = 15;
            }
            else if(n == 1 && this.actionType == 14){
                this.setStage((byte)2);
            }
            if(n != 4){
                this.resetKey();
            }
            return;
        }
        // Keys are handled only when all six bag-layout widgets are present. The quantity picker
        // is checked by widget type 10.
        if(this.display.size() == 6){
            this.game.dialog.handleKeyPress(this.key);
            if(this.display.get(1).getType() == 3 && this.display.get(1).getType() == 3 && this.display.get(4).getType() == 10){
                ScrollMenu list = (ScrollMenu)this.display.get(1);
                ScrollMenu actions = (ScrollMenu)this.display.get(3);
                AnchoredWidget picker = (QuantityPicker)this.display.get(4);
                if(this.game.isUpKey(this.key) || this.game.isDownKey(this.key)){
                    // The highlighted row updates the description only while the picker is closed.
                    // Swap modes leave selectedItem on the item from the other list.
                    if(this.items.length > 0 && !picker.enabled){
                        if(this.actionType != 6 && this.actionType != 5){
                            this.selectedItem = this.items[list.selected];
                        }
                        if(this.display.get(2).getType() == 6){
                            ((TypewriterText)this.display.get(2)).setText(this.describeItem(this.items[list.selected]));
                        }
                    }
                }
                else if(this.game.isSelectKey(this.key)){
                    // Swap request: the held item's stage and position, then the highlighted row
                    // here as the target, padded to two digits. 327 and 326 are sent for the two
                    // directions. Both wait flags are raised so that both lists are fetched again.
                    if(this.actionType == 6){
                        this.selectedIndex = 0;
                        this.game.dialog.showConnecting();
                        this.game.sendString(327, new StringBuffer().append(this.selectedItem.enchantLevel).append(UiBuilder.padLeft(this.selectedItem.rarity, 2)).append(UiBuilder.padLeft(list.selected, 2)).toString());
                        this.waitingBag = true;
                        this.waitingBank = true;
                    }
                    else if(this.actionType == 5){
                        this.selectedIndex = 0;
                        this.game.dialog.showConnecting();
                        this.game.sendString(326, new StringBuffer().append(this.selectedItem.enchantLevel).append(UiBuilder.padLeft(this.selectedItem.rarity, 2)).append(UiBuilder.padLeft(list.selected, 2)).toString());
                        this.waitingBag = true;
                        this.waitingBank = true;
                    }
                    else if(actions.enabled){
                        this.selectedIndex = list.selected;
                        this.selectedItem = this.items[list.selected];
                        this.display.select(4);
                        this.handleAction(actions.text);
                        actions.enabled = false;
                        this.key = -100;
                    }
                    else if(picker.enabled){
                        this.handleAction(actions.text);
                        picker.enabled = false;
                    }
                    else if(list.getCount() > 0){
                        actions.setItems(this.buildActions(this.game.stateCode, this.items[list.getSelected()]));
                        this.game.dialog.toggleCheck(3);
                    }
                    this.resetKey();
                }
                else if((this.game.isLeftKey(this.key) || this.game.isRightKey(this.key)) && !actions.enabled && !picker.enabled){
                    this.moveSelection(this.game.isLeftKey(this.key) ? -1 : 1);
                }
                else if(this.key == -7 || this.key == 49){
                    // Back in swap mode returns to the panel the swap started from. Swap to bag
                    // (6) was started from the bank and swap to bank (5) from the bag.
                    if(this.actionType == 6){
                        this.actionType = 15;
                        this.game.dialog.showConnecting();
                        this.game.setStateCode(16);
                    }
                    else if(this.actionType == 5){
                        this.actionType = 15;
                        this.game.dialog.showConnecting();
                        this.game.setStateCode(15);
                    }
                    else if(!actions.enabled && !picker.enabled){
                        this.hasBank = false;
                        if(this.inCity){
                            this.checkWeaponUpdate();
                            this.game.cityScene.returnToCity();
                        }
                        else{
                            this.game.fightScreen.restartBattle();
                        }
                    }
                    else{
                        this.display.select(1);
                        actions.enabled = false;
                        picker.enabled = false;
                    }
                    this.resetKey();
                }
            }
        }
        // The key stays set only while focus is on the type-10 quantity picker.
        this.clearKeyIf(this.display.current().getType() != 10);
    }

    /**
     * 处理装备栏界面按键
     */
    private void handleEquipInput() {
        // In the equipment layout, widget 1 is the action menu and widget 3 the same-type
        // selector. Any confirmation-dialog answer ends the handling here.
        byte n = this.game.dialog.handleSelectKey(1, this.key);
        if (n != -1) {
            return;
        }
        this.game.dialog.handleKeyPress(this.key);
        ScrollMenu actions = (ScrollMenu)this.display.get(1);
        ScrollMenu slotList = (ScrollMenu)this.display.get(3);
        TypewriterText desc = (TypewriterText)this.display.get(2);
        if (this.game.isSelectKey(this.key) || this.key == 53) {
            if (this.isBagView) {
                // Any select on the player's own view marks the stats for recomputing on the next
                // onShow, whichever branch then runs.
                this.pendingEquip = true;
                if (actions.enabled) {
                    actions.enabled = false;
                    this.handleAction(this.display.current().text);
                } else if (slotList.enabled) {
                    this.selectTarget();
                } else if (this.key == -6 || this.key == 53) {
                    if (this.items[this.cursor] != null) {
                        this.selectedItem = this.items[this.cursor];
                        if (this.selectedItem.type != 0) {
                            actions.setItems(this.buildActions(this.game.stateCode, this.items[this.cursor]));
                            this.game.dialog.toggleCheck(1);
                            this.display.select(1);
                        } else {
                            this.showSameTypeItems();
                        }
                    }
                } else if (!this.noTrade) {
                    this.showSameTypeItems();
                }
            } else if (UiBuilder.parseIntSafe(this.stallItems[this.cursor * 4]) != 0) {
                this.firstOpen = true;
                this.game.dialog.showConnecting();
                this.game.sendString(329, this.stallItems[this.cursor * 4]);
            }
        } else if (this.game.isLeftKey(this.key) || this.game.isRightKey(this.key)) {
            if (!actions.enabled) {
                this.inEquipMode = false;
                this.moveSelection(this.game.isLeftKey(this.key) ? -1 : 1);
            }
        } else if (this.game.isUpKey(this.key)) {
            if (!actions.enabled) {
                if (slotList.enabled) {
                    // With the selector open, up and down only update the description from its
                    // selection, which handleKeyPress has already moved.
                    desc.setText(this.describeItem(this.filteredItems[slotList.getSelected()]));
                } else {
                    // The slot cursor wraps over the nine slots, so up from 0 goes to 8 and down
                    // from 8 goes to 0.
                    this.cursor--;
                    if (this.cursor < 0) {
                        this.cursor = this.equipSlotNames.length - 1;
                    }
                    if (this.isBagView) {
                        desc.setText(this.describeItem(this.items[this.cursor]));
                    }
                }
            }
        } else if (this.game.isDownKey(this.key)) {
            if (!actions.enabled) {
                if (slotList.enabled) {
                    desc.setText(this.describeItem(this.filteredItems[slotList.getSelected()]));
                } else {
                    this.cursor++;
                    if (this.cursor > this.equipSlotNames.length - 1) {
                        this.cursor = 0;
                    }
                    if (this.isBagView) {
                        desc.setText(this.describeItem(this.items[this.cursor]));
                    }
                }
            }
        } else if (this.key == -7 || this.key == 49) {
            // Back closes the action menu first, then the selector (restoring the slot's
            // description), and only then leaves the panel.
            if (actions.enabled) {
                actions.enabled = false;
            } else if (slotList.enabled) {
                slotList.enabled = false;
                desc.setText(this.describeItem(this.items[this.cursor]));
            } else {
                this.hasBank = false;
                // Leaving clears the cached equipment of other players so the next view requests
                // it again. In the city, the view also goes back to the player's own.
                this.stallItems = null;
                if (this.inCity) {
                    this.checkWeaponUpdate();
                    this.inEquipMode = false;
                    this.isBagView = true;
                    this.game.cityScene.returnToCity();
                } else {
                    this.game.fightScreen.restartBattle();
                }
            }
        }
        this.clearKeyIf(this.display.current().getType() != 10);
    }

    /**
     * 处理角色信息界面按键
     */
    private void handleInfoInput() {
        byte n = this.game.dialog.handleSelectKey(1, this.key);
        if (n != -1) {
            return;
        }
        // Here widget 1 is the social menu shown on another player's info panel. Up and down do
        // nothing on this panel.
        ScrollMenu sm = (ScrollMenu)this.display.get(1);
        this.game.dialog.handleKeyPress(this.key);
        if (this.game.isLeftKey(this.key)) {
            this.moveSelection(-1);
        } else if (this.game.isRightKey(this.key)) {
            this.moveSelection(1);
        }
        if (this.game.isDownKey(this.key) || this.game.isUpKey(this.key)) {
            ;
        } else if (this.game.isSelectKey(this.key)) {
            if (!this.isBagView) {
                if (sm.enabled) {
                    // The chosen text is mapped back through chatMenuNames: 0 opens chat in state
                    // 41, 1 sends a friend request (312), 2 a team invite (211) and 3 a guild
                    // invite (168).
                    switch (GameUtils.indexOf(sm.text, this.chatMenuNames)) {
                        case 0:
                            this.game.chatScreen.targetName = this.selectedPlayer;
                            this.game.setStateCode(41);
                            break;
                        case 1:
                            this.game.dialog.showConnecting();
                            this.game.sendString(312, GameUtils.normalizeKey(this.selectedPlayer));
                            break;
                        case 2:
                            // A team invite goes ahead only when rankIndex is 0 or the player is
                            // the team leader, the target is not already a member and fewer than
                            // two members are listed.
                            if (this.player.rankIndex != 0 && !this.player.teamLeader.equals(this.player.name)) {
                                this.game.dialog.showMessage("只有" + this.player.teamLeader + "有权组人入队", true);
                                break;
                            }
                            if (TeamScreen.containsMember(this.player.teamMembers, this.selectedPlayer)) {
                                this.game.dialog.showMessage(String.valueOf(this.selectedPlayer) + "已经在队伍中了", true);
                                break;
                            }
                            if (this.player.teamMembers.size() >= 2) {
                                this.game.dialog.showMessage("队伍已满", true);
                                break;
                            }
                            this.game.sendString(211, GameUtils.normalizeKey(this.selectedPlayer));
                            break;
                        case 3:
                            this.game.sendString(168, GameUtils.normalizeKey(this.selectedPlayer));
                            break;
                    }
                    sm.enabled = false;
                } else {
                    sm.centerVertically(GameConfig.screenHeight);
                    this.game.dialog.toggleCheck(1);
                }
            }
        } else if (this.key == -7 || this.key == 49) {
            if (sm.enabled) {
                sm.enabled = false;
            } else {
                this.hasBank = false;
                this.stallItems = null;
                this.mountView = null;
                if (this.inCity) {
                    this.checkWeaponUpdate();
                    this.inEquipMode = false;
                    this.isBagView = true;
                    this.game.cityScene.returnToCity();
                } else {
                    // In battle, the action and frame saved by showInfoPanel are restored before
                    // the battle restarts.
                    this.player.action = this.savedPos[0];
                    this.player.actionFrame = (byte)this.savedPos[1];
                    this.game.fightScreen.restartBattle();
                }
            }
        }
        this.resetKey();
    }


    public final void update() {
        // Input is ignored until onShow has built the current state's layout.
        if (!this.game.stateChanged) {
            return;
        }
        switch (this.game.stateCode) {
            case 15:
            case 16:
                this.handleBagInput();
                return;
            case 18:
                this.handleEquipInput();
                return;
            case 19:
                this.handleInfoInput();
        }
    }

    /**
     * 执行物品操作菜单项
     */
    private void handleAction(final String text) {
        // actionType is the index of the chosen text in actionNames. The quantity picker exists
        // only when widget 4 is type 10, which the bag and bank layout provides.
        this.actionType = (byte)GameUtils.indexOf(text, this.actionNames);
        // useStack means the picker must open first. The second call, made with the picker
        // enabled, then sends the request with the chosen count.
        boolean useStack = false;
        QuantityPicker qtyForm = null;
        if (this.display.size() > 4 && this.display.get(4).getType() == 10) {
            qtyForm = (QuantityPicker)this.display.get(4);
        }
        switch (this.actionType) {
            case 0:
                this.useItem(this.selectedItem);
                break;
            case 2:
                // Equipping an item in bind state 3 first asks for confirmation, and
                // handleBagInput sends it on the answer.
                if (this.selectedItem.bindState == 3) {
                    this.game.dialog.showMessage("装备此物品将变为已绑定状态,是否继续?", false);
                } else {
                    this.equipItem(this.selectedItem);
                }
                break;
            case 5:
                // Swapping switches to the other list so the target can be chosen. savedZone keeps
                // the starting panel for the reply to 326 or 327.
                if (this.player.storageItems.length == 0) {
                    this.actionType = 15;
                    this.game.dialog.showMessage("银行无物品", true);
                } else {
                    this.savedZone = this.game.stateCode;
                    this.game.setStateCode(16);
                }
                break;
            case 6:
                if (this.player.bagItems.length == 0) {
                    this.actionType = 15;
                    this.game.dialog.showMessage("背包无物品", true);
                } else {
                    this.savedZone = this.game.stateCode;
                    this.game.setStateCode(15);
                }
                break;
            case 3:
                // Bank capacity comes from player.bankSize, and bag capacity at the case 4 check comes
                // from player.bagSize. Weapons (slots 1 to 3) always need a free entry.
                if (!hasRoom(this.player.storageItems, this.selectedItem.type, this.selectedItem.stackSize, this.player.bankSize, isWeapon(this.selectedItem))) {
                    this.game.dialog.showMessage("银行空间不足", true);
                    break;
                }
                // From the equipment panel a weapon cannot be moved off. Other equipped items move
                // whole, with their full stack, and the equipment and bank lists are both marked
                // for refetch.
                if (this.inEquipMode) {
                    if (this.selectedItem.equipSlot >= 1 && this.selectedItem.equipSlot <= 3) {
                        this.game.dialog.showMessage("身上不能没有武器", true);
                        break;
                    }
                    this.savedZone = this.game.stateCode;
                    this.game.sendString(323, new StringBuffer().append(this.selectedItem.enchantLevel).append(UiBuilder.padLeft(this.selectedItem.rarity, 2)).append(UiBuilder.padLeft(this.selectedItem.stackSize, 2)).toString());
                    this.waitingEquip = true;
                    this.waitingBank = true;
                    break;
                } else {
                    if (qtyForm.enabled) {
                        this.savedZone = this.game.stateCode;
                        this.game.sendString(323, new StringBuffer().append(this.selectedItem.enchantLevel).append(UiBuilder.padLeft(this.selectedItem.rarity, 2)).append(UiBuilder.padLeft(qtyForm.selected, 2)).toString());
                        qtyForm.enabled = false;
                        this.game.dialog.showConnecting();
                        this.waitingBag = true;
                        this.waitingBank = true;
                    } else {
                        useStack = true;
                    }
                    break;
                }
            case 4:
                if (!hasRoom(this.player.bagItems, this.selectedItem.type, this.selectedItem.stackSize, this.player.bagSize, isWeapon(this.selectedItem))) {
                    this.game.dialog.showMessage("背包空间不足", true);
                    break;
                }
                if (this.inEquipMode) {
                    if (this.selectedItem.equipSlot >= 1 && this.selectedItem.equipSlot <= 3) {
                        this.game.dialog.showMessage("身上不能没有武器", true);
                        break;
                    }
                    this.savedZone = this.game.stateCode;
                    this.game.sendString(324, new StringBuffer().append(this.selectedItem.enchantLevel).append(UiBuilder.padLeft(this.selectedItem.rarity, 2)).append(UiBuilder.padLeft(this.selectedItem.stackSize, 2)).toString());
                    this.waitingBag = true;
                    this.waitingEquip = true;
                    break;
                } else {
                    if (qtyForm.enabled) {
                        this.savedZone = this.game.stateCode;
                        this.game.sendString(324, new StringBuffer().append(this.selectedItem.enchantLevel).append(UiBuilder.padLeft(this.selectedItem.rarity, 2)).append(UiBuilder.padLeft(qtyForm.selected, 2)).toString());
                        this.game.dialog.showConnecting();
                        qtyForm.enabled = false;
                        this.waitingBag = true;
                        this.waitingBank = true;
                    } else {
                        useStack = true;
                    }
                    break;
                }
            // A cached record is shown locally. The "SYSTEM" prefix is six characters, so the
            // header skip in showItemInfo lands on the record. Otherwise the record is requested
            // with 329 and shown when the reply arrives.
            case 7:
                if (this.game.mainScreen.itemCache.containsKey(String.valueOf(this.selectedItem.type))) {
                    this.showItemInfo(this.selectedItem.durability, "SYSTEM" + this.game.mainScreen.getItemRecord(this.selectedItem.type), this.selectedItem.bindState);
                } else {
                    this.firstOpen = true;
                    this.game.dialog.showConnecting();
                    this.game.sendString(329, String.valueOf(this.selectedItem.type));
                }
                break;
            case 8:
                this.showSameTypeItems();
                break;
            case 9:
                // The auction screen receives the item's position and list code through static
                // fields, with 2 for the bag and 3 for the bank, the same codes as the stages.
                TradeScreen.selectedId = this.selectedItem.rarity;
                if (this.game.stateCode == 15) {
                    TradeScreen.listType = 2;
                } else if (this.game.stateCode == 16) {
                    TradeScreen.listType = 3;
                }
                this.game.setStateCode(24);
                break;
            case 10:
                // Sale value is price/10 times the count: price 250 and count 4 give 100. The sale
                // is sent only after the confirmation, and the list flag is raised for the
                // refetch.
                if (qtyForm.enabled) {
                    final int vendPrice = this.game.mainScreen.getItemPrice(this.selectedItem.type) / 10 * qtyForm.selected;
                    this.game.dialog.showMessage("卖出" + qtyForm.selected + "个" + this.selectedItem.label + "共收入" + vendPrice + "铜币,是否继续?", false);
                    qtyForm.enabled = false;
                    if (this.game.stateCode == 15) {
                        this.waitingBag = true;
                    } else if (this.game.stateCode == 16) {
                        this.waitingBank = true;
                    }
                } else {
                    useStack = true;
                }
                break;
            case 1:
                if (this.inEquipMode) {
                    if (this.selectedItem.equipSlot >= 1 && this.selectedItem.equipSlot <= 3) {
                        this.game.dialog.showMessage("身上不能没有武器", true);
                    }
                } else {
                    // The drop is confirmed by dialog. handleBagInput then sends 322 with the
                    // chosen count.
                    if (this.game.stateCode == 15) {
                        this.waitingBag = true;
                    } else if (this.game.stateCode == 16) {
                        this.waitingBank = true;
                    }
                    if (qtyForm.enabled) {
                        this.savedZone = this.game.stateCode;
                        this.game.dialog.showMessage("是否要删除" + qtyForm.selected + "个" + this.selectedItem.label + "?", false);
                    } else {
                        useStack = true;
                    }
                }
                break;
            case 11:
                MailScreen.selectedId = this.selectedItem.rarity;
                if (this.game.stateCode == 15) {
                    MailScreen.folder = 2;
                } else if (this.game.stateCode == 16) {
                    MailScreen.folder = 3;
                }
                this.game.setStateCode(113);
                break;
            // Enhancement moves to state 91 and hands the selected item to the enhance screen.
            case 12:
                this.game.setStateCode(91);
                this.game.enhanceScreen.equipment = this.selectedItem;
                break;
            case 13:
                this.game.dialog.showMessage("是否要分解" + this.selectedItem.label + "?", false);
                break;
            case 14:
                this.game.sendInt(75, this.selectedItem.type);
                this.game.dialog.showConnecting();
                break;
        }
        // The picker is placed two rows below the highlighted visible row: top + (selected -
        // firstRow + 2) * rowHeight. With selected 5, firstRow 3 and rowHeight 20 that is top +
        // 80. The range runs from 1 to the stack size.
        if (useStack) {
            final ScrollMenu list = (ScrollMenu)this.display.get(1);
            final AnchoredWidget opts = (ScrollMenu)this.display.get(3);
            qtyForm.enabled = true;
            final String _text = String.valueOf(opts.text) + " 数量:";
            qtyForm.setRange(1, this.selectedItem.stackSize);
            qtyForm.setPosition(list.left, list.top + (list.getSelected() - list.firstRow + 2) * list.rowHeight);
            opts.enabled = false;
            // A single item skips the picker. Drop and sale go straight to confirmation with a
            // count of 1, and bank or bag moves call again with the picker enabled so the send
            // branch runs.
            if (this.selectedItem.stackSize == 1) {
                qtyForm.selected = 1;
                qtyForm.enabled = false;
                if (this.actionType == 1) {
                    this.game.dialog.showMessage("是否要删除" + qtyForm.selected + "个" + this.selectedItem.label + "?", false);
                } else if (this.actionType == 10) {
                    final int vendPrice = this.game.mainScreen.getItemPrice(this.selectedItem.type) / 10 * qtyForm.selected;
                    this.game.dialog.showMessage("卖出" + qtyForm.selected + "个" + this.selectedItem.label + "共收入" + vendPrice + "铜币,是否继续?", false);
                } else if (this.actionType == 4 || this.actionType == 3) {
                    qtyForm.enabled = true;
                    this.handleAction(text);
                }
            }
        }
    }

    /**
     * 穿戴装备
     */
    private void equipItem(ItemTemplate item){
        // Variant 1 cannot equip slot 2 and variant 0 cannot equip slot 3, the same pairings
        // showItemInfo flags.
        if(item.equipSlot == 2 && this.player.variant == 1){
            this.game.dialog.showMessage("女性不能装备锤类武器", true);
            return;
        }
        if(item.equipSlot == 3 && this.player.variant == 0){
            this.game.dialog.showMessage("男性不能装备双剑类武器", true);
            return;
        }
        if(item.equipSlot >= 1 && item.equipSlot <= 11){
            this.game.dialog.showConnecting();
            this.savedZone = this.game.stateCode;
            boolean found = false;
            GameUtils.logMessage("Equip Item:" + item.label);
            // A slot counts as taken when the equipped item shares the new item's equipSlot, or
            // when both are weapons. A taken slot sends a replace request (328) with stage and
            // two-digit position, otherwise an equip request (325) with "01" appended.
            for(int i = 0; i < this.player.equippedItems.length; i++){
                ItemTemplate cur = this.player.equippedItems[i];
                boolean sameSlot;
                boolean isWeaponPair = (sameSlot = this.isWeapon(cur)) && this.isWeapon(item);
                sameSlot = cur.equipSlot == item.equipSlot;
                if(isWeaponPair || sameSlot){
                    found = true;
                    this.game.sendString(328, new StringBuffer().append(item.enchantLevel).append(UiBuilder.padLeft(item.rarity, 2)).toString());
                    break;
                }
            }
            if(!found){
                this.game.sendString(325, new StringBuffer().append(item.enchantLevel).append(UiBuilder.padLeft(item.rarity, 2)).append("01").toString());
            }
            // The equipment list and the source list are both marked as stale. showBagPanel and
            // showEquipPanel see these flags and request the lists, and the 321 chain fetches the
            // rest.
            this.waitingEquip = true;
            this.stage = 1;
            if(this.game.stateCode == 16){
                this.stage = 3;
                this.waitingBank = true;
            }
            else if(this.game.stateCode == 15){
                this.stage = 2;
                this.waitingBag = true;
            }
        }
        else{
            this.game.dialog.showMessage("此物品不可装备", true);
        }
    }

    /**
     * 绘制装备栏界面（自己的装备或其他玩家的装备）
     */
    private void drawEquipView(Graphics g) {
        try {
            this.game.dialog.drawBackground(g, false);
            GameUtils.drawFrame(g, 11, 32, GameConfig.screenWidth - 19, 260, AnchoredWidget.borderColors, true, false);
            int pw = 0, ph = 0, pp = 0;
            for (int i = 0; i < this.equipSlotNames.length; i++) {
                // Slots are drawn 24 pixels apart from y 41. The cursor row uses selector image 0
                // and a highlight colour, and the other rows use image 1 and black.
                g.drawImage(this.game.dialog.selectorImages[(i == this.cursor) ? 0 : 1], 20, 41 + i * 24 - 2, 20);
                g.setColor((i == this.cursor) ? 0x992200 : 0);
                g.drawString(this.equipSlotNames[i], 30, 41 + i * 24, 20);
                if (this.isBagView) {
                    // Own slots draw an icon and a coloured label only for entries whose label is
                    // non-empty. Another player's slots read the four fields per slot in
                    // stallItems.
                    if (this.items != null && i < this.items.length && this.items[i] != null && !this.items[i].label.equals("")) {
                        UiBuilder.drawIconButton(g, this.items[i].iconId, 72, 41 + i * 24 - 1, 20, false, true);
                        final int n = ItemTemplate.bindColors[this.items[i].value];
                        GameUtils.drawShadowText(g, this.items[i].label, 100, 41 + i * 24, 20, n, 0, true);
                    }
                } else if (this.stallItems != null && i * 4 < this.stallItems.length && UiBuilder.parseIntSafe(this.stallItems[i * 4]) != 0) {
                    UiBuilder.drawIconButton(g, UiBuilder.parseIntSafe(this.stallItems[i * 4 + 3]), 72, 41 + i * 24 - 1, 20, false, true);
                    g.setColor(ItemTemplate.bindOutlineColors[UiBuilder.parseIntSafe(this.stallItems[i * 4 + 1])]);
                    g.drawString(this.stallItems[i * 4 + 2], 100, 41 + i * 24, 20);
                }
            }
            this.game.dialog.drawLevelIndicators(g, 3, 1, false);
            this.display.drawAll(g);
            if (this.isBagView) {
                // Only the player's own view shows the money count at the bottom.
                UiBuilder.drawIconButton(g, 28, 50, GameConfig.screenHeight - 10, 36, true, false);
                g.drawString(String.valueOf(this.player.energy), 75, GameConfig.screenHeight - 7, 36);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 绘制其他玩家的信息界面
     */
    private void drawOtherInfoView(Graphics g){
        String[] attrRow = null;
        this.game.dialog.drawBackground(g, false);
        this.display.drawAll(g);

        // The rank names are loaded here too, in case this view is drawn before showInfoPanel has
        // loaded them.
        if (this.officialNames == null){
            this.officialNames = ResourceLoader.getInstance().readLines("/dom/offical.txt");
        }
        attrRow = new String[4];
        int id1 = 0, ox = 0, pw = 0;
        ox = 33;
        // The rows show stats 2 to 5, with stat 5 used as an index into the rank names, and stat 0
        // is drawn as the name with its suffix stripped.
        attrRow[0] = "生命  " + this.playerStats[2];
        attrRow[1] = "公会  " + this.playerStats[3];
        attrRow[2] = "功勋  " + this.playerStats[4];
        attrRow[3] = "官职  " + this.officialNames[UiBuilder.parseIntSafe(this.playerStats[5])];
        g.setColor(0xFFFFFF);
        for (int i = 0; i < attrRow.length; i++) {
            g.drawImage(this.game.dialog.selectorImages[1], 21, 166 + 24 * i - 3, 20);
            g.drawString(attrRow[i], ox, 166 + 24 * i, 0);
        }
        g.drawString(String.valueOf(this.playerStats[1]) + " 级", 33, 140, 20);
        g.setColor(0x188099);
        g.fillRoundRect(105, 62, 110, 24, 5, 5);
        g.setColor(0xF3FBE4);
        g.drawString(GameUtils.stripSuffix(this.playerStats[0]), 158, 83, 0x21);
        if (this.mountView != null) {
            GameUtils.drawFrame(g, 28, 51, 68, 77, new int[]{0x188099, 0xF3FBE4}, true, false);
            // The portrait is clipped to its 68×77 box and the clip is reset afterwards, so later
            // drawing is not cut off.
            final int[] origin = {-this.mountView.anchorX + 63, -this.mountView.anchorY + 123};
            g.setClip(28, 51, 68, 77);
            this.mountView.paint(g, new int[2], origin, true);
            g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        }
        this.game.dialog.drawLevelIndicators(g, 2, 1, false);
        // The social menu and any current popup are painted again after the panel text so they
        // appear on top of it.
        if (this.display.get(1).enabled) {
            this.display.get(1).paint(g);
        }
        if (this.display.hasHero) {
            this.display.current().paint(g);
        }
    }

    /**
     * 绘制角色信息界面
     */
    private void drawCharacterView(Graphics g) {
        String[] attrRow = null;
        this.game.dialog.drawBackground(g, false);
        this.display.drawAll(g);
        // While a popup is current, the panel detail is not drawn behind it.
        if (this.display.hasHero) {
            return;
        }
        if (this.officialNames == null) {
            this.officialNames = ResourceLoader.getInstance().readLines("/dom/offical.txt");
        }
        attrRow = new String[6];
        int id1 = 0, ox = 0, pw = 0;
        ox = 33;
        attrRow[0] = "攻击  " + String.valueOf(this.player.getAttackPower());
        attrRow[1] = "防御  " + String.valueOf(this.player.getDefense());
        attrRow[2] = "功勋  " + String.valueOf(this.player.merit);
        attrRow[3] = "官职  " + this.officialNames[this.player.officialRank];
        attrRow[4] = "公会  " + this.player.guildName;
        attrRow[5] = "速度  " + this.player.getMoveSpeed();
        g.setColor(0xFFFFFF);
        for (int i = 0; i < attrRow.length; i++) {
            g.drawImage(this.game.dialog.selectorImages[1], 21, 130 + 24 * i - 3, 20);
            g.drawString(attrRow[i], ox, 130 + 24 * i, 0);
        }
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        g.setColor(0x188099);
        g.fillRoundRect(100, 48, 123, 20, 5, 5);
        g.setColor(0xF3FBE4);
        g.drawString(String.valueOf(this.player.name) + " " + this.player.level + "级", 161, 49, 0x11);
        g.setColor(0);
        g.drawString("生命 ", 117, 70, 24);
        g.drawString("经验 ", 117, 90, 24);
        // 当前值与最大值在92像素宽的区域内居中
        int cw = String.valueOf(this.player.currentHp).length() * 7 + 3;
        // Worked example: currentHp 350 gives cw = 3*7+3 = 24 and max HP 1000 gives uw = (4+1)*7 =
        // 35. ox = 114 + (92-59)/2 = 130, and the maximum starts at 154.
        int uw = (String.valueOf(this.player.getMaxHp()).length() + 1) * 7;
        ox = 114 + ((92 - (cw + uw)) / 2);
        GameUtils.drawNumber(g, this.game.dialog.numberImage, this.player.currentHp, 0, 76, 7, 10, ox, 72, 20, false);
        ox += cw;
        GameUtils.drawNumber(g, this.game.dialog.numberImage, this.player.getMaxHp(), 0, 76, 7, 10, ox, 72, 20, true);
        drawBar(g, this.player.currentHp, this.player.getMaxHp(), 114, 82, GameConfig.screenWidth - 18 - 112, GameConfig.teamColors);
        // The experience pair is centred the same way, one row lower at y 91, with its bar at y
        // 102.
        cw = String.valueOf(this.player.exp).length() * 7 + 3;
        uw = (String.valueOf(this.player.levelUpExp).length() + 1) * 7;
        ox = 114 + ((92 - (cw + uw)) / 2);
        GameUtils.drawNumber(g, this.game.dialog.numberImage, this.player.exp, 0, 76, 7, 10, ox, 91, 20, false);
        ox += cw;

        GameUtils.drawNumber(g, this.game.dialog.numberImage, this.player.levelUpExp, 0, 76, 7, 10, ox, 91, 20, true);
        drawBar(g, this.player.exp, this.player.levelUpExp, 114, 102, GameConfig.screenWidth - 18 - 112, GameConfig.teamColorsAlt);

        GameUtils.drawFrame(g, 22, 48, 60, 65, new int[]{0xF3FBE4, 0x188099}, true, false);

        final int[] offC = new int[2];
        final int[] offset = {-this.player.anchorX + 43, -this.player.anchorY + 110};
        // The portrait and its weapon and talisman effects share the clip and offset, so they line
        // up inside the 60×65 frame.
        g.setClip(22, 48, 60, 65);
        this.player.paint(g, offC, offset, true);
        SpriteRenderer.drawPlayerEffect(g, this.player, this.player.anchorX, this.player.anchorY, false, this.game.mainScreen.weaponEffects, offC, offset);
        SpriteRenderer.drawPlayerEffect(g, this.player, this.player.talismanId, this.player.anchorX, this.player.anchorY, false, this.game.mainScreen.itemEffects, offC, offset);
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);

        g.setColor(0xF3FBE4);
        UiBuilder.drawIconButton(g, 28, 10, GameConfig.screenHeight - 10, 36, true, false);
        g.drawString(String.valueOf(this.player.energy), 35, GameConfig.screenHeight - 7, 36);
        UiBuilder.drawIconButton(g, 27, 115, GameConfig.screenHeight - 10, 36, true, false);
        g.drawString(String.valueOf(this.player.goldCoins), 140, GameConfig.screenHeight - 7, 36);
        this.game.dialog.drawLevelIndicators(g, -1, 1, false);
    }

    /**
     * 切换底部标签页
     */
    private void moveSelection(final int n) {
        // Tabs switch only when widget 0 is a type-9 tab bar, which the swap-mode label is not.
        // The tab index then maps to a state, so index 2 goes to 15 (bag).
        if (this.display.get(0).getType() == 9) {
            TabBar bar = (TabBar)this.display.get(0);
            AnchoredWidget menu = bar;
            bar.moveSelection(n);
            final int[] states = {19, 18, 15, 16};
            this.game.setStateCode(states[menu.selected]);
        }
    }

    /**
     * 重新计算装备攻击、防御与附加效果
     */
    public final void recalcEquipBonus() {
        GameUtils.logMessage("检查装备BUFF");
        // Strength and armour are reset and every item's buffs are cleared before anything is
        // applied again, so running this twice gives the same totals.
        this.player.armorTotal = 0;
        this.player.strength = 0;
        ItemTemplate[] equip = this.player.equippedItems;
        for (int i = 0; i < equip.length; ++i) {
            this.applyEquipBuff(this.player, equip[i], true);
        }
        for (int i = 0; i < equip.length; ++i) {
            if (equip[i].type == 0) continue;
            int base = this.game.mainScreen.getItemBaseStat(equip[i].type);
            switch (equip[i].equipSlot) {
                case 1:
                case 2:
                case 3: {
                    // Weapon strength is assigned rather than added, so the last weapon slot in
                    // the array wins. Armour sums slots 4 to 8: pieces with base 10, 12 and 8 give
                    // 30.
                    this.player.strength = base;
                    this.applyEquipBuff(this.player, equip[i], false);
                    break;
                }
                case 4:
                case 5:
                case 6:
                case 7:
                case 8: {
                    this.player.armorTotal += base;
                    this.applyEquipBuff(this.player, equip[i], false);
                    break;
                }
                case 9:
                case 10:
                case 11: {
                    this.applyEquipBuff(this.player, equip[i], false);
                    break;
                }
            }
        }
        // Current HP is capped at the new maximum, since removing gear can lower it.
        if (this.player.currentHp > this.player.getMaxHp()) {
            this.player.currentHp = this.player.getMaxHp();
        }
        GameUtils.logMessage(this.player.name + " 武器攻击:" + this.player.strength + " 装备防御:" + this.player.armorTotal);
    }

    /**
     * 绘制水平血条或经验条
     *
     * @param g      Graphics上下文
     * @param value  当前值
     * @param maxValue 最大值
     * @param x      X显示起点
     * @param y      Y显示起点
     * @param width  条总宽度
     * @param colors 条颜色数组（RGB值）
     */
    public static final void drawBar(Graphics g, int value, int maxValue, int x, int y, int width, int[] colors){
        // Nothing is drawn when maxValue is 0 or less. The black background is colors.length+1
        // pixels tall, with one coloured line per entry inset by one pixel.
        if(maxValue > 0){
            int barLen = SpriteRenderer.barLength(value, maxValue, width);
            g.setColor(0);
            g.fillRect(x, y, width, colors.length + 1);
            if(barLen > 0){
                for(int i = 0; i < colors.length; i++){
                    g.setColor(colors[i]);
                    g.drawLine(x + 1, y + 1 + i, x + barLen - 1, y + 1 + i);
                }
            }
        }
    }

    /**
     * 获得强化带来的属性值（攻击/防御值）
     */
    private int getEnhanceBonus(final ItemTemplate obj) {
        // The enhancement bonus adds field 0 of the first durability parenthesised groups in the
        // item record. Groups "(5|..)(7|..)(9|..)" at level 2 give 12. Items at level 0 and slots
        // outside 1 to 8 give 0.
        int count = 0;
        int total = 0;
        String text = null;
        switch (obj.equipSlot) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8: {
                if (obj.durability > 0) {
                    text = this.game.mainScreen.getItemRecord(obj.type);
                    int index = 0;
                    for (int i = 0; i < text.length(); ++i) {
                        if (text.charAt(i) == '(') {
                            index = i + 1;
                        } else if (text.charAt(i) == ')' && count < obj.durability) {
                            final String[] array = UiBuilder.splitString(text.substring(index, i), '|');
                            total += UiBuilder.parseIntSafe(array[0]);
                            ++count;
                        }
                    }
                    break;
                }
                break;
            }
        }
        return total;
    }

    /**
     * 应用装备buff效果（装备/脱下）
     */
    private void applyEquipBuff(final PlayerData target, final ItemTemplate obj, final boolean remove) {
        // Only the first durability groups of the record are applied, matching getEnhanceBonus.
        // remove=true zeroes the touched stat slots instead of adding to them.
        int count = 0;
        switch (obj.equipSlot) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8: {
                if (obj.durability > 0) {
                    final String effectText = this.game.mainScreen.getItemRecord(obj.type);
                    int index = 0;
                    for (int i = 0; i < effectText.length(); ++i) {
                        if (effectText.charAt(i) == '(') {
                            index = i + 1;
                        } else if (effectText.charAt(i) == ')' && count < obj.durability) {
                            final String str = effectText.substring(index, i);
                            final String[] items = UiBuilder.splitString(str, '|');
                            int slotRef = 0;
                            // Field 0 goes into stat slot 4 for weapons (slots 1 to 3) and slot 8
                            // for armour.
                            slotRef = ((obj.equipSlot == 1 || obj.equipSlot == 2) ? 4 : ((obj.equipSlot == 3) ? 4 : 8));
                            final int damage = UiBuilder.parseIntSafe(items[0]);
                            if (remove) {
                                if (target.statSlots[slotRef].value > 0) {
                                    target.statSlots[slotRef].value = 0;
                                }
                            } else if (slotRef != 0) {
                                target.statSlots[slotRef].value += damage;
                            }
                            // Fields 1 to 4 are a further stat slot id, a value, a chance (0 is
                            // read as 100) and an active mode. A slot id of 0 skips this part.
                            slotRef = UiBuilder.parseIntSafe(items[1]);
                            int value = UiBuilder.parseIntSafe(items[2]);
                            int duration = UiBuilder.parseIntSafe(items[3]);
                            int mode = UiBuilder.parseIntSafe(items[4]);
                            if (slotRef != 0) {
                                if (remove) {
                                    target.statSlots[slotRef].value = 0;
                                    target.statSlots[slotRef].chance = 0;
                                } else {
                                    target.statSlots[slotRef].value += value;
                                    target.statSlots[slotRef].active = mode;
                                    if (duration == 0) {
                                        duration = 100;
                                    }
                                    target.statSlots[slotRef].chance += duration;
                                }
                            }
                            ++count;
                        }
                    }
                    break;
                }
                break;
            }
            case 9:
            case 10:
            case 11: {
                // Kinds 9 to 11 apply (stat id, value) pairs from field 12 of the record, the
                // layout parseEffects shows, and mark each slot active.
                final String effectText = this.game.mainScreen.getItemRecord(obj.type);
                if (effectText.length() > 0) {
                    final String[] items2 = UiBuilder.splitString(effectText, '|');
                    for (int i = 12; i < items2.length; i += 2) {
                        if (remove) {
                            target.statSlots[UiBuilder.parseIntSafe(items2[i])].value = 0;
                        } else {
                            target.statSlots[UiBuilder.parseIntSafe(items2[i])].active = 1;
                            target.statSlots[UiBuilder.parseIntSafe(items2[i])].value += UiBuilder.parseIntSafe(items2[i + 1]);
                        }
                    }
                    break;
                }
                break;
            }
        }
    }

    /**
     * 校验装备种类更新（武器对比变化时）
     */
    public final boolean checkWeaponUpdate() {
        GameUtils.logMessage("检查人物武器更新");
        boolean neeUpdate = false;
        // kind2 follows the first equipped weapon whose slot differs from it. Chest (index 2) and
        // weapon (index 0) values are then compared with snowGrade and weaponLevel.
        for (int i = 0; i < this.player.equippedItems.length; ++i) {
            if (this.player.equippedItems[i].equipSlot > 0 && this.player.equippedItems[i].equipSlot <= 3 && this.player.kind2 != this.player.equippedItems[i].equipSlot) {
                this.player.kind2 = this.player.equippedItems[i].equipSlot;
                neeUpdate = true;
                break;
            }
        }
        final byte chestCode = (byte)this.game.mainScreen.getItemValue(this.player.equippedItems[2].type);
        final byte weaponCode = (byte)this.game.mainScreen.getItemValue(this.player.equippedItems[0].type);
        this.player.weaponUpgrade = this.player.equippedItems[0].durability;
        this.player.armorUpgrade = this.player.equippedItems[2].durability;
        // Weapon and armour upgrade levels and the talisman from slot index 8 are copied on every
        // call. shieldValue and extraDefense are reset to 0 each time.
        this.player.talismanId = this.player.equippedItems[8].type;
        this.player.shieldValue = 0;
        this.player.extraDefense = 0;
        if (this.player.snowGrade != chestCode) {
            neeUpdate = true;
        }
        if (this.player.weaponLevel != weaponCode) {
            neeUpdate = true;
        }
        // The appearance is reloaded only when something changed, and true is returned in that
        // case.
        if (neeUpdate) {
            this.game.dialog.loadPersonAppearance(this.player, this.player.kind2, this.player.variant, chestCode, weaponCode);
            return true;
        }
        return false;
    }

    /**
     * 物品使用逻辑
     */
    public final void useItem(final ItemTemplate item) {
        // A successful use is reported with 58, whose reply asks for the bag again. A refused use
        // returns focus to the item list.
        if (this.useItemById(item.type)) {
            this.game.sendInt(58, item.type);
            if (this.game.stateCode == 15) {
                this.game.dialog.showConnecting();
            }
            this.savedZone = this.game.stateCode;
            this.waitingBag = true;
        } else {
            this.display.select(1);
        }
    }

    /**
     * 使用指定物品，成功时返回true
     */
    public final boolean useItemById(final int id) {
        boolean result = true;
        switch (id) {
            // Item 31 is refused in the city. Outside it, the result depends on fightScreen.mode:
            // some modes return to the city, others send 22 with the mode and location, then move
            // the player to returnPoint.
            case 31: {
                if (this.inCity) {
                    this.game.dialog.showMessage("已经在城内了", true);
                    return false;
                }
                switch (this.game.fightScreen.mode) {
                    default: {
                        return true;
                    }
                    case 2: {
                        this.game.fightScreen.missionDone = true;
                        this.game.fightScreen.resetState();
                        this.game.fightScreen.returnToCity();
                        return true;
                    }
                    case 3: {
                        this.game.fightScreen.restartBattle();
                        this.game.dialog.showConnecting();
                        this.game.fightScreen.missionDone = true;
                        this.game.sendString(22, new StringBuffer().append(this.game.fightScreen.mode).append("|").append(this.player.mapIndex).append("|").append(this.player.roomIndex).toString());
                        // returnPoint 0 to 3 hold the scene, zone and anchor coordinates the
                        // player is moved to.
                        this.player.mapIndex = this.player.returnPoint[0];
                        this.player.roomIndex = this.player.returnPoint[1];
                        this.player.anchorX = this.player.returnPoint[2];
                        this.player.anchorY = this.player.returnPoint[3];
                        return true;
                    }
                    case 4:
                    case 5: {
                        this.game.fightScreen.missionDone = true;
                        this.game.fightScreen.restartBattle();
                        this.game.dialog.showConnecting();
                        this.game.sendString(22, new StringBuffer().append(this.game.fightScreen.mode).append("|").append(this.player.mount.id).append("|").append(this.player.roomIndex).toString());
                        this.player.mapIndex = this.player.returnPoint[0];
                        this.player.roomIndex = this.player.returnPoint[1];
                        this.player.anchorX = this.player.returnPoint[2];
                        this.player.anchorY = this.player.returnPoint[3];
                        return true;
                    }
                }
            }
            // Ids 32 and 33 heal 30 and 70 through healPlayer. 47, 48 and 51 set fixed stat slots
            // with a remaining value of 30000.
            case 32: {
                this.healPlayer(this.player, 30);
                break;
            }
            case 33: {
                this.healPlayer(this.player, 70);
                break;
            }
            case 47: {
                this.player.mana = 1000;
                break;
            }
            case 48: {
                GameUtils.logMessage("攻击力2倍");
                this.player.statSlots[65].active = 1;
                this.player.statSlots[65].value = 1;
                this.player.statSlots[65].remaining = 30000;
                break;
            }
            case 51: {
                this.player.statSlots[66].active = 1;
                this.player.statSlots[66].value = 1;
                this.player.statSlots[66].remaining = 30000;
                break;
            }
            default: {
                if (this.game.mainScreen.hasItem(id)) {
                    // Record fields 12 to 15 are the buff type, value, duration and cooldown. Buff
                    // types 1 and 2 are refused at full HP or while KeyHandler.cooldown is
                    // running, and otherwise are also given to following allies.
                    final String a = this.game.mainScreen.getItemRecord(id);
                    final String[] array = UiBuilder.splitString(a, '|');
                    final int int1 = UiBuilder.parseIntSafe(array[12]);
                    final int int2 = UiBuilder.parseIntSafe(array[13]);
                    final int int3 = UiBuilder.parseIntSafe(array[14]);
                    final int int4 = UiBuilder.parseIntSafe(array[15]);
                    if (int1 == 1 || int1 == 2) {
                        if (this.player.currentHp == this.player.getMaxHp()) {
                            if (this.game.stateCode == 15 || this.game.stateCode == 16) {
                                this.game.dialog.showMessage("血已满,无法使用", true);
                            }
                            return false;
                        }
                        if (KeyHandler.cooldown > 0) {
                            return false;
                        }
                        if (this.game.fightScreen != null) {
                            for (int i = 0; i < this.game.fightScreen.battle.allies.size(); ++i) {
                                final DragSprite dragSprite = (DragSprite)this.game.fightScreen.battle.allies.elementAt(i);
                                if (dragSprite.following) {
                                    dragSprite.statSlots[int1].active = 1;
                                    dragSprite.statSlots[int1].remaining = int3;
                                    dragSprite.statSlots[int1].chance = 100;
                                    dragSprite.statSlots[int1].value = int2;
                                    dragSprite.applyStatEffect(dragSprite.statSlots[int1]);
                                }
                            }
                        }
                    }
                    GameUtils.logMessage("使用物品:" + id + " BUFF类型:" + int1 + " 时间:" + int3 + " 参数" + int2);
                    if (int4 != 0) {
                        // Cooldown is (field 15 - stat slot 50's value) * 1000, so 10 and 2 give
                        // 8000.
                        KeyHandler.cooldown = int4 * 1000 - this.player.statSlots[50].value * 1000;
                    }
                    this.player.setStatus(int1, int3, int2, 100, 1);
                    break;
                } else {
                    // An item the main screen does not know is looked up with 329 and reported as
                    // not used.
                    this.game.sendInt(329, id);
                    return false;
                }
            }
        }
        return result;
    }

    private void healPlayer(final PlayerData playerData, final int n) {
        // The heal amount comes from GameUtils.scalePercent of max HP and n. It is capped at max
        // HP, and living allies that follow the player get the same amount.
        final int triPercent = GameUtils.scalePercent(playerData.getMaxHp(), n);
        playerData.currentHp += triPercent;
        playerData.setStatus(2, 0, triPercent, 100, 1);
        if (playerData.currentHp > playerData.getMaxHp()) {
            playerData.currentHp = playerData.getMaxHp();
        }
        if (this.game.fightScreen != null) {
            for (int i = 0; i < this.game.fightScreen.battle.allies.size(); ++i) {
                final DragSprite o = (DragSprite)this.game.fightScreen.battle.allies.elementAt(i);
                if (o.following && !o.dead) {
                    o.currentHp += triPercent;
                    if (o.currentHp > o.getMaxHp()) {
                        o.currentHp = o.getMaxHp();
                    }
                }
            }
        }
    }

    /**
     * 消耗背包中的一个物品，数量为零时移出背包
     */
    public final void consumeOne(final ItemTemplate obj) {
        // Once the stack reaches 0, the item is removed by its position. Every remaining rarity is
        // then renumbered to match its new index, because requests address items by that position.
        --obj.stackSize;
        if (obj.stackSize <= 0) {
            final java.util.Vector vector = new java.util.Vector();
            for (int i = 0; i < this.player.bagItems.length; ++i) {
                vector.addElement(this.player.bagItems[i]);
            }
            if (obj.rarity < vector.size()) {
                vector.removeElementAt(obj.rarity);
            }
            this.player.bagItems = new ItemTemplate[vector.size()];
            for (int i = 0; i < vector.size(); ++i) {
                this.player.bagItems[i] = (ItemTemplate)vector.elementAt(i);
                this.player.bagItems[i].rarity = (byte)i;
            }
        }
    }
}
