/*
 * Runs the equipment enhancement panel, shown while the game state code is 91. `open` lays out the
 * widgets and calls `refreshMaterials`, which builds the material table and the gold cost from the
 * equipment's item record. Any material whose info is not yet known is fetched with packet 329,
 * one id at a time, before the cost is computed. Confirming sends packet 102, and its reply starts
 * a chain of 321 requests: step 2 reloads the bag, then step 3 reloads storage. After that, the
 * panel reopens with a success or failure message. `paint`, `onShow` and `update` act only when
 * the state code is 91.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class EnhanceScreen extends BaseScreen {
  /**
   * One row per material: id, display name, quantity held in bag and storage together, and
   * quantity required.
   */
  private String[][] materials;
  /**
   * Sum of the material prices plus 500 times the square of the target level, set only once no
   * lookups are pending.
   */
  private int goldCost = 0;
  /**
   * Number of effect entries for this equipment's slot; `durability` at or above this means fully
   * enhanced.
   */
  private int maxLevel = 0;
  /**
   * Material ids still awaiting a 329 reply; the panel hides the material table while this is
   * non-empty.
   */
  private Vector pendingIds;
  /**
   * Inventory reload stage: 2 requests bag items, 3 requests storage items.
   */
  private int step;
  /**
   * Result of the last enhance attempt, kept across the two inventory reloads so the final message
   * can report it.
   */
  private boolean succeeded = false;
  public ItemTemplate equipment;

  public EnhanceScreen(GameCanvas game) {
    this.game = game;
    this.pendingIds = new Vector();
    this.display = game.assets;
  }

  /**
   * Packet bodies are decoded as UTF-8, and the result flags are read at fixed character positions
   * starting at index 6. Any exception, such as a body too short for `charAt`, is printed and the
   * packet is dropped.
   */
  public final void handlePacket(Packet packet) {
    try {
      String text = new String(packet.body, "UTF-8");
      switch (packet.type) {
        case 102:
          // On success, `goldCost` is deducted from `energy` and the enhancement level
          // (`durability`) rises by one, before the inventory is reloaded to reflect the consumed
          // materials.
          if (text.charAt(6) == '1') {
            game.mainScreen.player.energy -= goldCost;
            equipment.durability++;
            step = 2;
            game.sendInt(321, step);
            succeeded = true;
          } else if (text.charAt(6) == '0') {
            if (text.charAt(7) == '1') {
              game.dialog.showMessage("材料不足", true);
            } else if (text.charAt(7) == '2') {
              game.dialog.showMessage("金钱不足", true);
            } else if (text.charAt(7) == '3') {
              // Code 3 is a failed roll: no local deduction is made, but the inventory is still
              // reloaded, because materials may have been consumed.
              succeeded = false;
              step = 2;
              game.sendInt(321, step);
            }
          }
          break;
        case 321:
          ItemTemplate[] items = game.inventoryScreen.parseItems(text, (byte) this.step);
          if (step == 2) {
            game.mainScreen.player.bagItems = items;
            step = 3;
            game.sendInt(321, step);
            // Returning here keeps the panel from reopening until storage has also arrived.
            return;
          } else if (step == 3) {
            game.mainScreen.player.storageItems = items;
            game.mainScreen.refreshItemNames();
            // The panel is rebuilt only if the player is still on this screen, so a late reply
            // cannot reopen it elsewhere.
            if (game.stateCode == 91) {
              open();
              game.dialog.showMessage(new StringBuffer("打造")
                  .append(succeeded ? "成功" : "失败").toString(), true);
            }
          }
          break;
        case 329:
          // The id at index 1 of the reply is the one removed from the pending list, so replies
          // must echo the requested id.
          String[] parts = UiBuilder.splitString(text.substring(6), '|');
          pendingIds.removeElement(parts[1]);
          System.out.println(new StringBuffer("所要查询物品个数:")
              .append(pendingIds.size()).toString());
          // Requests are chained: each reply sends the next pending id, keeping at most one lookup
          // in flight.
          if (pendingIds.size() > 0) {
            String nextId = (String) pendingIds.firstElement();
            game.sendString(329, nextId);
            return;
          }
          game.dialog.resetSelection(0);
          switch (game.stateCode) {
            case 91:
              // With all ids known, `refreshMaterials` runs again; this time it finds nothing
              // pending and computes the gold cost.
              refreshMaterials();
          }
      }
    } catch (Exception ex) {
      Exception e = ex;
      e.printStackTrace();
    }
  }

  public final void paint(Graphics g) {
    if (game.stateChanged) {
      switch (game.stateCode) {
        case 91:
          drawPanel(g);
      }
    }
  }

  /**
   * Sets `stateChanged` the first time this screen becomes current, so `open` runs once per entry
   * rather than every frame.
   */
  public final void onShow() {
    if (game.currentScreen == this && !game.stateChanged) {
      game.stateChanged = true;
      switch (game.stateCode) {
        case 91:
          open();
      }
    }
  }

  public final void update() {
    if (game.stateChanged) {
      switch (game.stateCode) {
        case 91:
          handleConfirm();
      }
    }
  }

  private void drawPanel(Graphics g) {
    game.dialog.drawBackground(g, false);
    Label label;
    // The first widget's bounds position the outer frame; only its x, y and width are used, with
    // the height fixed at 250.
    int[] layout = (label = (Label) display.get(0)).getBounds();
    GameUtils.drawFrame(
        g,
        layout[0],
        layout[1],
        layout[2],
        250,
        AnchoredWidget.borderColors,
        true,
        true);
    g.setColor(1605785);
    g.fillRect(23, 52, 197, 26);
    g.fillRect(23, 83, 197, 90);
    g.fillRect(23, 178, 197, 92);
    g.setColor(16777215);
    g.drawString("装备:", 35, 56, 20);
    UiBuilder.drawIconButton(g, equipment.iconId, 98, 53, 24, true, false);
    g.setColor(ItemTemplate.bindColors[equipment.value]);
    g.drawString(equipment.label, 100, 56, 20);
    // The material table is skipped until every lookup has answered, since names and prices are
    // not yet available.
    if (materials != null && pendingIds.size() == 0) {
      int i2 = 0;
      int i = 0;
      g.setColor(16777215);
      if (equipment.durability < maxLevel) {
        g.drawString("新加效果:", 35, 86, 20);
        g.drawString(new StringBuffer("所需金钱:").append(goldCost).append("铜币").toString(), 35, 180, 20);
        g.drawString("所需材料:", 35, 202, 20);
        // Rows start at y 224 and step 22 pixels, so row 0 is at 224 and row 1 at 246.
        for (i2 = 0; i2 < materials.length; ++i2) {
          UiBuilder.drawIconButton(
              g,
              game.mainScreen.getItemPrice(Integer.parseInt(materials[i2][0])),
              50,
              180 + 22 * (i2 + 2),
              24,
              true,
              false);
          g.setColor(
              ItemTemplate.bindColors[game.mainScreen.getItemQuality(UiBuilder.parseIntSafe(materials[i2][0]))]);
          g.drawString(materials[i2][1], 55, 180 + 22 * (i2 + 2), 20);
          // The held count is drawn in the highlight colour when it is below the required amount.
          if (UiBuilder.parseIntSafe(materials[i2][2]) < UiBuilder.parseIntSafe(materials[i2][3])) {
            g.setColor(15077135);
          } else {
            g.setColor(16777215);
          }
          g.drawString(materials[i2][2], 165, 180 + 22 * (i2 + 2), 24);
          g.drawString(" / ", 170, 180 + 22 * (i2 + 2), 17);
          g.drawString(materials[i2][3], 175, 180 + 22 * (i2 + 2), 20);
        }
      } else {
        g.drawString(
            "已经最大强化",
            GameConfig.screenWidth >> 1,
            230,
            17);
      }
    }
    game.dialog.drawLevelIndicators(g, 0, 1, false);
    display.drawAll(g);
  }

  private void handleConfirm() {
    byte btnIndex;
    // A non -1 result means the confirmation dialog consumed the key. Index 2 confirms the risky
    // enhancement and index 3 cancels it. This path returns before `resetKey`.
    if ((btnIndex = game.dialog.handleSelectKey(2, key)) != -1) {
      if (btnIndex == 2) {
        game.dialog.showConnecting();
        GameUtils.logMessage(new StringBuffer("强化装备 ID:")
            .append(equipment.type)
            .append(" 位置:")
            .append(equipment.enchantLevel)
            .append("-")
            .append(equipment.rarity)
            .append(" 强化目标:")
            .append(equipment.durability + 1)
            .toString());
        // Payload: `enchantLevel`, then `rarity` passed through `padLeft` with width 2, then the
        // target level. For example, `enchantLevel` 1, rarity 7 and level 0 give "1", the padded
        // rarity, then "1".
        game.sendString(
            102,
            new StringBuffer(String.valueOf(equipment.enchantLevel))
                .append(UiBuilder.padLeft((long) equipment.rarity, 2))
                .append((equipment.durability + 1))
                .toString());
      } else if (btnIndex == 3) {
        game.dialog.resetSelection(0);
      }
      return;
    } else if (game.isSelectKey(key)) {
      if (equipment.durability >= maxLevel) {
        game.dialog.showMessage("已经达到升级上限", true);
      } else if (game.mainScreen.player.energy < goldCost) {
        game.dialog.showMessage("金钱不足", true);
      } else if (equipment == null) {
        game.dialog.showMessage("没有选择物品", true);
      } else if (equipment.durability + 1 >= 3) {
        game.dialog.showMessage(
            new StringBuffer(String.valueOf(equipment.label))
                .append("的本次强化有一定机率失败,失败后材料消失,装备保留,是否继续?")
                .toString(),
            false);
      } else {
        game.dialog.showConnecting();
        GameUtils.logMessage(new StringBuffer("强化装备 ID:")
            .append(equipment.type)
            .append(" 位置:")
            .append(equipment.enchantLevel)
            .append("-")
            .append(equipment.rarity)
            .append(" 强化目标:")
            .append(equipment.durability + 1)
            .toString());
        game.sendString(
            102,
            new StringBuffer(String.valueOf(equipment.enchantLevel))
                .append(UiBuilder.padLeft((long) equipment.rarity, 2))
                .append((equipment.durability + 1))
                .toString());
      }
    } else if (game.isLeftSoftKey(key)) {
      // The left soft key returns to whichever of states 18, 15 or 16 opened this screen, and
      // otherwise returns to the city.
      if (game.prevStateCode == 18) {
        game.setStateCode(18);
      } else if (game.prevStateCode == 15) {
        game.setStateCode(15);
      } else if (game.prevStateCode == 16) {
        game.setStateCode(16);
      } else {
        game.cityScene.returnToCity();
      }
    }
    resetKey();
  }

  private void refreshMaterials() {
    if (equipment != null) {
      TypewriterText typewriter = (TypewriterText) display.get(1);
      Vector colors = new Vector();
      String rawAttrs = game.mainScreen.getItemRecord(equipment.type);
      String[] effects = InventoryScreen.parseEffects(rawAttrs,
          (int) equipment.equipSlot);
      // The effect at index `durability` is the one gained at the next level, so `maxLevel` equals
      // the effect count.
      maxLevel = effects.length;
      String attr = null;
      String addedAttr = "";
      if (equipment.durability < maxLevel) {
        // The first four characters of the effect entry are dropped, and the rest is shown as the
        // effect to be added.
        addedAttr = effects[equipment.durability].substring(4);
        colors.addElement(new Integer(16777215));
      } else {
        addedAttr = "";
        colors.addElement(new Integer(16777215));
      }
      int[] colorArr = new int[colors.size()];
      for (int i = 0; i < colorArr.length; i++) {
        colorArr[i] = ((Integer) colors.elementAt(i)).intValue();
      }
      typewriter.setText(addedAttr);
      typewriter.setColors(colorArr);
      materials = parseMaterials(game.mainScreen.getItemRecord(equipment.type),
          equipment.durability);
      pendingIds.removeAllElements();
      for (int i = 0; i < materials.length; i++) {
        // Ids already known locally are skipped; only unknown ones are queued for lookup.
        if (!game.mainScreen.hasItemInfo(materials[i][0])) {
          pendingIds.addElement(materials[i][0]);
        }
      }
      if (pendingIds.size() == 0) {
        goldCost = 0;
        for (int i = 0; i < materials.length; i++) {
          goldCost += game.mainScreen.getItemPrice(Short.parseShort(
              materials[i][0]));
        }
        // For example, at level 1 with material prices 30 and 20, the cost is 50 + 500 × 2 × 2 =
        // 2050.
        goldCost += 500 * (equipment.durability + 1) * (equipment.durability + 1);
        display.select(2);
        return;
      }
      // Unknown materials are queried from the server one at a time
      game.dialog.showConnecting();
      String firstRemove = (String) pendingIds.firstElement();
      game.sendString(329, firstRemove);
    }
  }

  private void open() {
    game.dialog.loadLayout(game.stateCode);
    Label label;
    (label = (Label) display.get(0)).frameHeight = 0;
    TypewriterText typewriter;
    (typewriter = (TypewriterText) display.get(1)).lineHeight = 23;
    typewriter.setPosition(20, 104);
    typewriter.setWidth((GameConfig.screenWidth - 50));
    typewriter.setLinesPerPage(3);
    typewriter.visible2 = false;
    // `refreshMaterials` must follow `loadLayout`, because it reads widget 1 from the freshly
    // loaded layout.
    refreshMaterials();
    display.select(2);
  }

  // Takes the level-th parenthesised group of the recipe and reads its material id/amount pairs from field 5 on
  public final String[][] parseMaterials(String input, int level) {
    // `i` counts opening parentheses and `i3` flags that the target group was entered. `str` stays
    // empty if fewer than level+1 groups exist.
    int i = 0;
    int i2 = 0;
    int i3 = 0;
    int i4 = 0;
    String str = "";
    while (i2 < input.length()) {
      if (input.charAt(i2) == 40) {
        if (i == level) {
          i3 = 1;
          i4 = i2 + 1;
        }
        i++;
      } else if (input.charAt(i2) == 41) {
        if (i3 != 0) {
          str = input.substring(i4, i2);
          break;
        }
      }
      i2++;
    }
    Vector vec = new Vector();
    String[] splits = UiBuilder.splitString(str, '|');
    // Fields 0–4 are skipped, and the rest are read as id/amount pairs. For "a|b|c|d|e|7|2", this
    // yields one row: id 7, its name, the count held, and "2".
    for (i3 = 5; i3 < splits.length; i3 += 2) {
      i2 = UiBuilder.parseIntSafe(splits[i3]);
      i4 = countItems(game.mainScreen.player, i2);
      String itemName = game.mainScreen.getItemName(i2);
      vec.addElement(new String[]{String.valueOf(i2), itemName, String.valueOf(i4), splits[i3 + 1]});
    }
    String[][] result = new String[vec.size()][4];
    for (i3 = 0; i3 < result.length; i3++) {
      String[] temp = (String[]) vec.elementAt(i3);
      result[i3][0] = temp[0];
      result[i3][1] = temp[1];
      result[i3][2] = temp[2];
      result[i3][3] = temp[3];
    }
    return result;
  }

  /**
   * Totals `stackSize` over every bag and storage slot whose `type` matches. Both arrays must be
   * non-null, because each element is dereferenced.
   */
  public static final int countItems(PlayerData data, int id) {
    int count = 0;
    ItemTemplate item;
    for (int i = 0; i < data.bagItems.length; i++) {
      if ((item = data.bagItems[i]).type == id) {
        count += item.stackSize;
      }
    }
    for (int i = 0; i < data.storageItems.length; i++) {
      if ((item = data.storageItems[i]).type == id) {
        count += item.stackSize;
      }
    }
    return count;
  }
}
