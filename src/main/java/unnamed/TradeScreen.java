/*
 * Runs the auction screens across game states 21 to 24. State 21 picks an item category, 22
 * browses and buys listings in it, 23 pages through the player's own auctions, and 24 is the form
 * for putting a bag or storage item up for sale. onShow builds each state's layout once per state
 * change, update turns key presses into UI moves and server requests, handlePacket fills the lists
 * from the replies, and paint draws them. The items vector holds the ItemTemplate behind each row
 * of the active list, so a menu's selected index is used directly as an index into it. Paging
 * requests are built from category and pageIndex.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Display element indices used here are fixed by the loaded layout. 0 is the tab bar or header, 1
 * the list menu, 2 the option menu, 3 and 4 text panels, 5 the item box, 6 the quantity field, 7
 * the price input, 8 the days box, 9 the submit sprite, 10 the quantity picker and 11 the fee
 * label.
 */
public final class TradeScreen extends BaseScreen {

   /**
    * When not -1, loadItems preselects the sellable item whose rarity equals this value. A
    * successful purchase resets it to -1.
    */
   public static int selectedId = -1;
   /**
    * Value 2 means the bag and 3 means storage. It chooses which player list a 321 reply replaces
    * and which list the sell form loads.
    */
   public static int listType = -1;

   private Vector items = new Vector();
   private String[] tabTitles = new String[]{"商品列表", "我的拍卖"};
   /**
    * Set when a sell request succeeds (reply 233). In state 24 it is cleared once the message is
    * dismissed with result 1, which also re-requests the source list.
    */
   private boolean sellPending = false;
   /**
    * Set after a successful purchase so that dismissing the result message with 1 in state 22
    * requests a fresh bag list.
    */
   private boolean buyPending = false;
   /**
    * Set when left/right switches tabs. It makes onShow for state 22/23 load the own-auction list,
    * makes left/right in state 22 switch tabs instead of pages, and blocks the select key there.
    */
   private boolean actionPending = false;
   /**
    * Gates the 329 reply: only requests sent from runAction(2) set it true, so only those replies
    * open the item info view.
    */
   private boolean canRequest = true;
   /**
    * Zero-based page index. It is sent with every listing or own-auction request and displayed as
    * pageIndex + 1.
    */
   private byte pageIndex = 0;
   private byte subMode = 0;
   /**
    * One-based index into ItemTemplate.equipTypeNames. It is set as the state 21 menu selection
    * plus one, because that menu omits entry 0.
    */
   private byte category = 1;
   private byte action = 0;
   private int pageCount = 0;
   private PlayerData wallet;

   /**
    * Clears the sell form's item list and any unacknowledged sell result when leaving state 24.
    */
   private void resetList() {
      this.items.removeAllElements();
      this.sellPending = false;
   }

   public TradeScreen(GameCanvas game) {
      this.game = game;
      this.display = this.game.assets;
      this.wallet = this.game.mainScreen.player;
   }

   /**
    * Fills the sell form's item box from the given bag or storage array. Only templates that
    * InventoryScreen.isStackable accepts are kept, and their order becomes the box's index order.
    * For example, if templates 0, 2 and 3 pass, box row 1 maps to templates[2].
    */
   private void loadItems(ItemTemplate[] templates) {
      this.items.removeAllElements();

      for(int i = 0; i < templates.length; ++i) {
         if(InventoryScreen.isStackable(templates[i])) {
            this.items.addElement(templates[i]);
         }
      }

      String[] names = new String[this.items.size()];
      int[] icons = new int[this.items.size()];
      int[] colors = new int[this.items.size()];

      ItemTemplate item;
      int index;
      for(index = 0; index < this.items.size(); ++index) {
         item = (ItemTemplate)this.items.elementAt(index);
         icons[index] = item.iconId;
         names[index] = this.game.mainScreen.getItemName(item.type);
         // The quality looked up for the item type picks a color from ItemTemplate.bindColors, so
         // the value must be a valid index into that array.
         colors[index] = ItemTemplate.bindColors[this.game.mainScreen.getItemQuality(item.type)];
      }

      ComboBox itemBox = (ComboBox)this.display.get(5);
      // Selection is reset before the options are replaced, so a previous index cannot point past
      // a shorter list.
      itemBox.selected = 0;
      itemBox.setOptions(names);
      itemBox.setRowIcons(icons);
      itemBox.setRowColors(colors);
      // Preselection: moves the box to the matching item, fills the picker and quantity field with
      // its full stack size, and shows its description. The loop stops at the first match.
      if(selectedId != -1) {
         for(index = 0; index < this.items.size(); ++index) {
            item = (ItemTemplate)this.items.elementAt(index);
            if(item.rarity == selectedId) {
               itemBox.setSelectedIndex(index);
               QuantityPicker picker = (QuantityPicker)this.display.get(10);
               picker.selected = item.stackSize;
               AnimatedSprite quantityField = (AnimatedSprite)this.display.get(6);
               quantityField.setText(String.valueOf(picker.selected));
               TypewriterText detail = (TypewriterText)this.display.get(4);
               detail.setWidth(GameConfig.screenWidth - 50);
               detail.setText(this.game.inventoryScreen.describeItem(item));
               break;
            }
         }
      }

      // Focus starts on the quantity field whatever the preselection did.
      this.display.select(6);
   }

   /**
    * Handles server replies for this screen. Each body carries a 6-character prefix before its
    * payload, and status checks read the characters at index 6 and 7. Any exception, including one
    * from a short or malformed body, is caught and printed, so a bad packet leaves the screen
    * partly updated rather than crashing.
    */
   public final void handlePacket(Packet packet) {
      try {
         String body = new String(packet.body, "UTF-8");
         switch(packet.type) {
         case 231:
            this.game.dialog.resetSelection(1);
            ScrollMenu listMenu = (ScrollMenu)this.display.get(1);
            listMenu.clear();
            this.items.removeAllElements();
            // A body of 6 characters or fewer has no payload. The list stays empty and one page is
            // assumed.
            if(body.length() <= 6) {
               this.pageCount = 1;
               return;
            }

            String[] fields = UiBuilder.splitString(body.substring(6), '|');
            // fields[0] is the total number of listings at 6 per page. For example, a total of 14
            // gives 14 / 6 + 1 = 3 pages, and a total of 12 also gives 3, because the division is
            // integer.
            this.pageCount = UiBuilder.parseIntSafe(fields[0]) / 6 + 1;
            // Row count is (fields.length - 1) / 10. With 3 listings there are 31 fields, so 3
            // rows; trailing fields that do not fill a whole record are dropped from the arrays.
            String[][] rows = new String[(fields.length - 1) / 10][2];
            int[] icons = new int[(fields.length - 1) / 10];
            int[] colors = new int[(fields.length - 1) / 10];
            listMenu.setVisibleRows(5);
            int rowCount = 0;

            // each listed item takes 10 fields after the total count
            for(int i = 1; i < fields.length; i += 10) {
               // Since i runs 1, 11, 21, ..., i / 10 yields row 0, 1, 2. The offsets give: 0
               // listing id, 1 type, 2 name, 3 durability, 4 stack size, 5 price shown in column
               // two, 6 seller, 7 seconds left, 8 icon, 9 color index.
               rows[i / 10][0] = fields[i + 2];
               rows[i / 10][1] = fields[i + 5];
               ItemTemplate item = new ItemTemplate();
               item.listingId = UiBuilder.parseIntSafe(fields[i]);
               item.type = (short)UiBuilder.parseIntSafe(fields[i + 1]);
               item.iconId = UiBuilder.parseIntSafe(fields[i + 8]);
               icons[i / 10] = item.iconId;
               item.label = rows[i / 10][0];
               item.durability = (short)UiBuilder.parseIntSafe(fields[i + 3]);
               // The price column is stored in quality. A successful buy (reply 234) subtracts it
               // from the wallet.
               item.quality = UiBuilder.parseIntSafe(rows[i / 10][1]);
               item.stackSize = (short)UiBuilder.parseIntSafe(fields[i + 4]);
               item.seller = GameUtils.stripSuffix(fields[i + 6]);
               // Seconds are turned into whole hours by truncation, so anything under 3600 seconds
               // becomes 0, and the info text then shows a less-than-one-hour wording.
               item.hoursLeft = UiBuilder.parseIntSafe(fields[i + 7]) / 3600;
               item.value = UiBuilder.parseIntSafe(fields[i + 9]);
               colors[i / 10] = ItemTemplate.bindColors[item.value];
               this.items.addElement(item);
            }

            TypewriterText info = (TypewriterText)this.display.get(3);
            if(this.items.size() > 0) {
               ItemTemplate first = (ItemTemplate)this.items.firstElement();
               String hours = first.hoursLeft <= 0?"不到一":String.valueOf(first.hoursLeft);
               info.setText(new StringBuffer("卖家:").append(first.seller).append(" 数量:").append(first.stackSize).append("\n剩余时间:").append(hours).append("小时").toString());
            } else {
               info.setText("");
            }

            listMenu.setRows(rows);
            listMenu.setRowIcons(icons);
            listMenu.setRowColors(colors);
            listMenu.setColumnOffsets(new int[]{30, 150});
            this.game.dialog.resetSelection(1);
            return;
         case 233:
            // The character '1' (code 49) at index 6 means the listing was accepted. The shown fee
            // is recomputed from the current price text and days selection with the same formula
            // as updateFeeText, and it is deducted locally.
            if(body.charAt(6) == 49) {
               int fee = UiBuilder.parseIntSafe(this.display.get(7).text) * (this.display.get(8).selected + 1) * 5 / 1000;
               this.wallet.energy -= fee;
               this.game.dialog.showMessage(new StringBuffer("拍卖成功,花去").append(fee).append("铜币手续费").toString(), true);
               this.sellPending = true;
            } else {
               this.game.dialog.showMessage("暂存包已满", true);
            }

            return;
         case 234:
            // On success, index 6 holds '1'; otherwise index 7 holds '1', '2' or '3' to pick which
            // failure message is shown. The bought row is found by the list menu's current
            // selection, so the list must not have changed since the buy was sent.
            if(body.charAt(6) == 49) {
               selectedId = -1;
               ItemTemplate bought = (ItemTemplate)this.items.elementAt(this.display.get(1).selected);
               this.game.mainScreen.player.energy -= bought.quality;
               this.game.dialog.showMessage(new StringBuffer("购买成功,剩余铜币:").append(this.game.mainScreen.player.energy).toString(), true);
               this.buyPending = true;
               // If the item type is not known locally, its details are requested with canRequest
               // cleared, so the 329 reply is not shown as an info view.
               if(!this.game.mainScreen.hasItem(bought.type)) {
                  this.canRequest = false;
                  this.game.sendInt(329, bought.type);
                  return;
               }
            } else if(body.charAt(7) == 49) {
               this.game.dialog.showMessage("钱不足", true);
            } else if(body.charAt(7) == 50) {
               this.game.dialog.showMessage("包不够", true);
            } else if(body.charAt(7) == 51) {
               this.game.dialog.showMessage("物品已经被买走", true);
            }
            break;
         case 235:
            this.game.dialog.resetSelection(1);
            this.items.removeAllElements();
            ScrollMenu ownMenu = (ScrollMenu)this.display.get(1);
            ownMenu.clear();
            if(body.length() <= 6) {
               this.pageCount = 1;
               return;
            }

            int ownCount = 0;
            String[] ownFields = UiBuilder.splitString(body.substring(6), '|');
            // Own auctions come 8 per page, so a total of 17 gives 17 / 8 + 1 = 3 pages.
            this.pageCount = UiBuilder.parseIntSafe(ownFields[0]) / 8 + 1;
            // Each record has 9 fields after the total. With 2 records there are 19 fields, and 19
            // / 9 = 2 rows.
            String[][] ownRows = new String[ownFields.length / 9][3];
            int[] ownIcons = new int[ownFields.length / 9];
            int[] ownColors = new int[ownFields.length / 9];

            // each own auction takes 9 fields after the total count
            for(int i = 1; i < ownFields.length; i += 9) {
               // With i running 1, 10, 19, ..., i / 9 yields row 0, 1, 2. The offsets give: 1
               // type, 2 name, 3 durability, 4 count, 5 price, 7 icon, 8 color index.
               ownRows[i / 9][0] = ownFields[i + 2];
               ownRows[i / 9][1] = ownFields[i + 4];
               ownRows[i / 9][2] = ownFields[i + 5];
               ItemTemplate own = new ItemTemplate();
               own.type = (short)UiBuilder.parseIntSafe(ownFields[i + 1]);
               own.iconId = UiBuilder.parseIntSafe(ownFields[i + 7]);
               ownIcons[i / 9] = own.iconId;
               own.durability = (short)UiBuilder.parseIntSafe(ownFields[i + 3]);
               own.quality = UiBuilder.parseIntSafe(ownRows[i / 9][2]);
               // Unlike the other fields, the count uses Short.parseShort, so a non-numeric count
               // throws and the catch below abandons the rest of the list.
               own.stackSize = Short.parseShort(ownRows[i / 9][1]);
               own.hoursLeft = UiBuilder.parseIntSafe(ownFields[i + 7]) / 3600;
               own.value = UiBuilder.parseIntSafe(ownFields[i + 8]);
               ownColors[i / 9] = ItemTemplate.bindColors[own.value];
               // Own auctions are tagged with the category that was active when the list arrived.
               own.equipSlot = this.category;
               this.items.addElement(own);
            }

            ownMenu.setVisibleRows(7);
            ownMenu.setRows(ownRows);
            ownMenu.title = new String[]{"物品", "数量", "价格"};
            ownMenu.setRowIcons(ownIcons);
            ownMenu.setRowColors(ownColors);
            ownMenu.setColumnOffsets(new int[]{30, 110, 140});
            this.game.dialog.resetSelection(1);
            return;
         case 321:
            // Replaces the player's bag or storage list with the parsed reply, depending on
            // listType. Any other listType value parses the reply but stores nothing.
            ItemTemplate[] parsed = this.game.inventoryScreen.parseItems(body, (byte)listType);
            if(listType == 2) {
               this.game.mainScreen.player.bagItems = parsed;
            } else if(listType == 3) {
               this.game.mainScreen.player.storageItems = parsed;
            }

            this.game.mainScreen.refreshItemNames();
            // In the sell form (24), the refresh ends the trade visit. In the listing browse (22),
            // the current category is reloaded from page 0 to show the list after a purchase.
            if(this.game.stateCode == 24) {
               this.game.cityScene.returnToCity();
               return;
            }

            if(this.game.stateCode == 22) {
               this.pageIndex = 0;
               this.game.sendString(231, new StringBuffer(String.valueOf(GameUtils.padWithZeros(this.category, 2))).append(String.valueOf(this.pageIndex)).toString());
            }
            break;
         case 329:
            // Only replies to requests made by runAction(2) are displayed; the request sent after
            // a purchase leaves canRequest false.
            if(this.canRequest) {
               this.game.inventoryScreen.showItemInfo(0, body, -1);
            }
         }
      } catch (Exception e) {
         Exception error = e;
         e.printStackTrace();
      }

   }

   /**
    * Draws according to the state. States 22 and 23 also show the page counter, paging arrows and
    * the wallet balance, and the counter's vertical position depends on the state.
    */
   public final void paint(Graphics g) {
      switch(this.game.stateCode) {
      case 21:
      case 24:
         this.game.dialog.drawBackground(g, false);
         this.game.dialog.drawLevelIndicators(g, 3, 1, false);
         this.display.drawAll(g);
         return;
      case 22:
      case 23:
         this.game.dialog.drawBackground(g, false);
         ScrollMenu menu = (ScrollMenu)this.display.get(1);
         // An empty list passes -1 instead of 9 to the level indicators.
         this.game.dialog.drawLevelIndicators(g, menu.getCount() == 0?-1:9, 1, false);
         this.display.drawAll(g);
         // The page counter and arrows are hidden while the display reports hasHero.
         if(!this.display.hasHero) {
            g.setColor(4469016);
            g.drawString(new StringBuffer("第 ").append(this.pageIndex + 1).append("/").append(this.pageCount).append(" 页").toString(), GameConfig.screenWidth / 2, this.game.stateCode == 22?204:265, 17);
            this.game.dialog.drawArrowsAnimated(g, this.game.stateCode == 22?207:265, 60, false);
         }

         UiBuilder.drawIconButton(g, 28, 70, GameConfig.screenHeight - 10, 36, true, false);
         g.setColor(16500608);
         g.drawString(String.valueOf(this.wallet.energy), 95, GameConfig.screenHeight - 7, 36);
      default:
      }
   }

   /**
    * Builds the layout for the current state. The stateChanged check makes this run only once
    * after each state change, and update does nothing until it has run.
    */
   public final void onShow() {
      if(this.game.currentScreen == this && !this.game.stateChanged) {
         this.game.stateChanged = true;
         switch(this.game.stateCode) {
         case 21:
            this.game.dialog.loadLayout(this.game.stateCode);
            this.game.dialog.setItemsAt(0, this.tabTitles);
            TabBar tabBar = (TabBar)this.display.get(0);
            tabBar.badgeHeight = 260;
            int[] tabBounds = new int[]{5, 8, 210, 234};
            tabBar.selected = 0;
            ScrollMenu categoryMenu = (ScrollMenu)this.display.get(1);
            categoryMenu.setVisibleRows(8);
            categoryMenu.visible3 = false;
            // Entry 0 of equipTypeNames is skipped, which is why update adds one to the menu
            // selection to get the category.
            String[] typeNames = new String[ItemTemplate.equipTypeNames.length - 1];
            System.arraycopy(ItemTemplate.equipTypeNames, 1, typeNames, 0, typeNames.length);
            this.game.dialog.setItemsAt(1, typeNames);
            int[] iconIds = new int[]{81, 92, 64, 109, 123, 137, 151, 165, 182, 198, 215, 38, 233};
            ScrollMenu iconMenu = (ScrollMenu)this.display.get(1);
            iconMenu.setRowIcons(iconIds);
            this.display.select(1);
            return;
         case 22:
         case 23:
            this.game.dialog.loadLayout(22);
            this.game.dialog.setItemsAt(2, new String[]{"物品信息", "购买此物"});
            ScrollMenu listMenu = (ScrollMenu)this.display.get(1);
            listMenu.setVisibleRows(5);
            listMenu.visible3 = false;
            TabBar tabs = (TabBar)this.display.get(0);
            tabs.badgeHeight = 260;
            int[] listBounds = new int[]{listMenu.left - tabs.left, listMenu.top - tabs.top - tabs.height, listMenu.getWidth2(), listMenu.getHeight2()};
            TypewriterText info = (TypewriterText)this.display.get(3);
            info.setWidth(GameConfig.screenWidth - 45);
            // Reached with actionPending set, so the tab switch shows the own-auction list: it
            // requests page "0" of packet 235 and marks tab 1 as selected.
            if(this.actionPending) {
               info.enabled = false;
               listMenu.title = new String[]{"物品", "数量", "价格"};
               listMenu.setVisibleRows(8);
               listMenu.setColumnOffsets(new int[]{30, 110, 140});
               this.game.dialog.setItemsAt(0, this.tabTitles);
               this.game.sendString(235, "0");
               this.game.dialog.showConnecting();
               this.subMode = 1;
               tabs.selected = this.subMode;
               return;
            }

            // Normal browse entry: it requests the first page of the chosen category and titles
            // the tab with the category name.
            listMenu.title = new String[]{"物品", "价格"};
            listMenu.setColumnOffsets(new int[]{30, 110});
            this.pageIndex = 0;
            this.game.sendString(231, new StringBuffer(String.valueOf(GameUtils.padWithZeros(this.category, 2))).append(String.valueOf(this.pageIndex)).toString());
            this.game.dialog.showConnecting();
            String[] categoryTitle = new String[]{ItemTemplate.equipTypeNames[this.category]};
            this.game.dialog.setItemsAt(0, categoryTitle);
            return;
         case 24:
            this.game.dialog.loadLayout(this.game.stateCode);
            this.game.dialog.setItemsAt(8, new String[]{"1天", "2天", "3天", "4天", "5天", "6天", "7天"});
            Label feeLabel = (Label)this.display.get(11);
            feeLabel.setIcon(this.game.dialog.selectorImages[1]);
            Label header = (Label)this.display.get(0);
            header.frameHeight = 265;
            TextInputField priceInput = (TextInputField)this.display.get(7);
            priceInput.maxLength = 6;
            this.display.select(6);
            AnimatedSprite quantityField = (AnimatedSprite)this.display.get(6);
            quantityField.centered = false;
            quantityField.setFrames(this.game.dialog.pullHandleImages);
            quantityField.colors[0] = 11757097;
            quantityField.colors[1] = 10035712;
            AnimatedSprite optionSprite = (AnimatedSprite)this.display.get(9);
            optionSprite.setFrames(new Image[]{this.game.dialog.selectorImages[1], this.game.dialog.selectorImages[0]});
            optionSprite.colors[0] = 11757097;
            optionSprite.colors[1] = 10035712;
            // Quantity and price both start at 1 each time the form opens.
            this.display.get(6).text = "1";
            this.display.get(7).text = "1";
            // The item list comes from the bag or from storage by listType. With any other value
            // the item box keeps its previous contents.
            if(listType == 2) {
               this.loadItems(this.game.mainScreen.player.bagItems);
               return;
            }

            if(listType == 3) {
               this.loadItems(this.game.mainScreen.player.storageItems);
            }
         default:
         }
      }
   }

   /**
    * Handles the key held in this.key for the current state. Each state first lets
    * dialog.handleSelectKey consume the key for an open message; a result other than -1 ends the
    * update after any pending follow-up request.
    */
   public final void update() {
      if(this.game.stateChanged) {
         switch(this.game.stateCode) {
         case 21:
            byte categoryResult = this.game.dialog.handleSelectKey(1, this.key);
            if(categoryResult != -1) {
               return;
            }

            ScrollMenu categoryMenu = (ScrollMenu)this.display.get(1);
            this.key = this.game.dialog.handleKeyPress(this.key);
            // Left/right switches to the other tab through scrollBy, and actionPending tells the
            // next state to act as the own-auction view.
            if(this.game.isLeftKey(this.key) || this.game.isRightKey(this.key)) {
               this.actionPending = true;
               this.scrollBy(this.game.isLeftKey(this.key)?-1:1);
            } else if(this.game.isSelectKey(this.key)) {
               this.category = (byte)(categoryMenu.getSelected() + 1);
               this.action = 4;
               this.actionPending = false;
               this.subMode = 0;
               this.game.setStateCode(22);
            } else if(this.key == -7) {
               this.game.cityScene.returnToCity();
            }

            this.resetKey();
            return;
         case 22:
            // A result of 2 confirms the purchase prompted by runAction(3). listType is set to 2
            // first so that the bag refresh following the purchase lands in bagItems.
            byte buyResult = this.game.dialog.handleSelectKey(1, this.key);
            if(buyResult != -1) {
               if(buyResult == 2) {
                  this.game.dialog.showConnecting();
                  listType = 2;
                  ItemTemplate chosen = (ItemTemplate)this.items.elementAt(this.display.get(1).selected);
                  // The request is the category and the listing's id, separated by '|'.
                  this.game.sendString(234, new StringBuffer(String.valueOf(this.category)).append("|").append(String.valueOf(chosen.listingId)).toString());
                  return;
               }

               if(this.buyPending && buyResult == 1) {
                  this.buyPending = false;
                  this.game.dialog.showConnecting();
                  this.game.sendInt(321, 2);
               }

               return;
            }

            ScrollMenu listMenu = (ScrollMenu)this.display.get(1);
            if(this.game.isUpKey(this.key) || this.game.isDownKey(this.key)) {
               // Moving down from the last visible row loads the next page, and moving up from row
               // 0 loads the previous one. The key is then cleared so the menu does not move as
               // well.
               if(this.pageIndex < this.pageCount - 1 && listMenu.selected == listMenu.visibleRows - 1 && this.game.isDownKey(this.key)) {
                  this.runAction(1);
                  this.resetKey();
               }

               if(this.pageIndex > 0 && listMenu.selected == 0 && this.game.isUpKey(this.key)) {
                  this.runAction(0);
                  this.resetKey();
               }
            }

            this.game.dialog.handleKeyPress(this.key);
            ScrollMenu optionMenu = (ScrollMenu)this.display.get(2);
            // In browse mode, left/right pages through listings; after a tab switch it switches
            // tabs instead.
            if(this.game.isLeftKey(this.key) || this.game.isRightKey(this.key)) {
               if(this.actionPending) {
                  this.scrollBy(this.game.isLeftKey(this.key)?-1:1);
               } else {
                  this.runAction(this.game.isLeftKey(this.key)?0:1);
               }
            } else if(!this.game.isUpKey(this.key) && !this.game.isDownKey(this.key)) {
               // Select opens the info view or the buy prompt when the option menu is enabled, or
               // enables that menu through toggleCheck when the list is not empty.
               if(this.game.isSelectKey(this.key)) {
                  if(!this.actionPending) {
                     if(optionMenu.enabled) {
                        switch(optionMenu.selected) {
                        case 0:
                           this.runAction(2);
                           break;
                        case 1:
                           this.runAction(3);
                        }
                     } else if(this.items.size() > 0) {
                        this.game.dialog.toggleCheck(2);
                     }
                  }
               } else if(this.key == -7) {
                  this.pageIndex = 0;
                  if(this.actionPending) {
                     this.actionPending = false;
                     this.game.cityScene.returnToCity();
                  } else {
                     this.items.removeAllElements();
                     this.game.setStateCode(21);
                  }
               }
            } else if(this.items.size() > 0) {
               TypewriterText info = (TypewriterText)this.display.get(3);
               ItemTemplate current = (ItemTemplate)this.items.elementAt(this.display.get(1).selected);
               String hours = current.hoursLeft <= 0?"不到一":String.valueOf(current.hoursLeft);
               info.setText(new StringBuffer("卖家:").append(current.seller).append(" 数量:").append(current.stackSize).append("\n剩余时间:").append(hours).append("小时").toString());
            }

            this.resetKey();
            return;
         case 23:
            if(this.game.dialog.handleSelectKey(1, this.key) != -1) {
               return;
            }

            ScrollMenu ownMenu = (ScrollMenu)this.display.get(1);
            // Paging for own auctions works like browsing but sends the page index as an int with
            // packet 235.
            if(this.game.isUpKey(this.key) || this.game.isDownKey(this.key)) {
               if(this.pageIndex < this.pageCount - 1 && ownMenu.selected == ownMenu.visibleRows - 1 && this.game.isDownKey(this.key)) {
                  ++this.pageIndex;
                  this.game.sendInt(235, this.pageIndex);
                  this.game.dialog.showConnecting();
                  this.resetKey();
               }

               if(this.pageIndex > 0 && ownMenu.selected == 0 && this.game.isUpKey(this.key)) {
                  --this.pageIndex;
                  this.game.sendInt(235, this.pageIndex);
                  this.game.dialog.showConnecting();
                  this.resetKey();
               }
            }

            this.key = this.game.dialog.handleKeyPress(this.key);
            if(this.game.isLeftKey(this.key) || this.game.isRightKey(this.key)) {
               this.actionPending = true;
               this.scrollBy(this.game.isLeftKey(this.key)?-1:1);
            } else if(this.game.isSelectKey(this.key)) {
               if(ownMenu.getCount() > 0) {
                  this.runAction(2);
               }
            } else if(this.key == -7) {
               this.game.cityScene.returnToCity();
            }

            this.resetKey();
            return;
         default:
            return;
         case 24:
            // A result of 1 after a successful sale reloads the list the item was sold from, so
            // the sold stack disappears from the form.
            byte sellResult = this.game.dialog.handleSelectKey(1, this.key);
            if(sellResult != -1) {
               if(sellResult == 1 && this.sellPending) {
                  this.game.sendInt(321, listType);
                  this.game.dialog.showConnecting();
                  this.sellPending = false;
               }

               return;
            }

            ComboBox daysBox = (ComboBox)this.display.get(8);
            AnimatedSprite quantityField = (AnimatedSprite)this.display.get(6);
            // While the days box is expanded, key -7 is held back from the dialog so that it only
            // collapses the box below.
            if(!daysBox.expanded || this.key != -7) {
               this.game.dialog.handleKeyPress(this.key);
            }

            // Up/down on a type 4 element and left/right on the picker (type 10) are consumed here
            // so that they do not reach the handling below.
            if(this.display.current().getType() == 4 && (this.game.isUpKey(this.key) || this.game.isDownKey(this.key)) || this.display.current().getType() == 10 && (this.game.isLeftKey(this.key) || this.game.isRightKey(this.key))) {
               this.resetKey();
            }

            // The fee label is recomputed every update, so it tracks price and days edits
            // immediately.
            this.updateFeeText();
            if(!this.game.isLeftKey(this.key) && !this.game.isRightKey(this.key)) {
               if(this.game.isSelectKey(this.key)) {
                  if(this.items.size() == 0) {
                     this.resetKey();
                     return;
                  }

                  ItemTemplate selected = (ItemTemplate)this.items.elementAt(this.display.get(5).selected);
                  // The action depends on the focused element: 5 shows the item and fills the
                  // quantity with its full stack, 6 opens the picker, 9 submits, and 10 closes the
                  // picker.
                  switch(this.display.selectedIndex) {
                  case 5:
                     if(!daysBox.expanded) {
                        TypewriterText detail = (TypewriterText)this.display.get(4);
                        detail.setText(this.game.inventoryScreen.describeItem(selected));
                        this.game.dialog.setTextAt(6, String.valueOf(selected.stackSize));
                     }
                     break;
                  case 6:
                     QuantityPicker picker = (QuantityPicker)this.display.get(10);
                     // The picker is limited to 1 through the stack size and is placed just below
                     // the quantity field, starting from the field's current value.
                     picker.setRange(1, selected.stackSize);
                     picker.setPosition(30, quantityField.top + quantityField.height);
                     picker.selected = UiBuilder.parseIntSafe(this.display.get(6).text);
                     picker.enabled = true;
                     this.display.select(10);
                     this.resetKey();
                     break;
                  case 7:
                  case 8:
                  default:
                     break;
                  case 9:
                     int price;
                     // A price that does not parse to a positive number is sent as 1.
                     if((price = UiBuilder.parseIntSafe(this.display.get(7).text)) <= 0) {
                        price = 1;
                     }

                     // The fee is half a percent of the price per day, truncated. A price of 1000
                     // for the third days option costs 1000 * 3 * 5 / 1000 = 15, while a price of
                     // 100 for one day costs 0.
                     int fee = price * (this.display.get(8).selected + 1) * 5 / 1000;
                     if(this.wallet.energy < fee) {
                        this.game.dialog.showMessage(new StringBuffer("需要").append(fee).append("铜币手续费,你的铜币不足").toString(), true);
                     } else {
                        this.game.dialog.showConnecting();
                        // The sell request is enchantLevel|rarity|quantity|price|days. The days
                        // value is the box index plus one.
                        this.game.sendString(233, new StringBuffer(String.valueOf(selected.enchantLevel)).append("|").append(selected.rarity).append("|").append(quantityField.text).append("|").append(price).append("|").append(this.display.get(8).selected + 1).toString());
                     }
                     break;
                  case 10:
                     this.display.get(10).enabled = false;
                     quantityField.setText(String.valueOf(this.display.get(10).selected));
                     this.display.select(7);
                  }
               } else if(this.key == -7) {
                  if(this.display.get(10).enabled) {
                     this.display.get(10).enabled = false;
                     this.display.select(6);
                  } else if(daysBox.expanded) {
                     daysBox.expanded = false;
                     this.resetKey();
                  } else {
                     this.resetList();
                     if(this.game.prevStateCode != 16 && this.game.prevStateCode != 15) {
                        this.game.cityScene.returnToCity();
                     } else {
                        this.game.setStateCode(this.game.prevStateCode);
                     }
                  }
               }
            }

            // The key is kept while the picker has focus, presumably so the picker can use it in
            // the same frame.
            this.clearKeyIf(this.display.current().getType() != 10);
         }
      }
   }

   /**
    * Shows price * days * 5 / 1000 on element 11. The price is read unclamped, so an empty or
    * invalid price gives a fee of 0.
    */
   private void updateFeeText() {
      int fee = UiBuilder.parseIntSafe(this.display.get(7).text) * (this.display.get(8).selected + 1) * 5 / 1000;
      this.display.get(11).text = new StringBuffer("手续费:").append(String.valueOf(fee)).toString();
   }

   /**
    * Only acts when element 0 is a tab bar (type 9). Tab 0 maps to state 21 and tab 1 to state 23.
    */
   private void scrollBy(int delta) {
      if(this.display.get(0).getType() == 9) {
         TabBar tabBar = (TabBar)this.display.get(0);
         tabBar.moveSelection(delta);
         int[] states = new int[]{21, 23};
         this.game.setStateCode(states[tabBar.selected]);
      }
   }

   /**
    * Performs a list action: 0 previous page, 1 next page, 2 item info, 3 buy prompt. It records
    * the mode in action and then disables the option menu.
    */
   private void runAction(int mode) {
      this.action = (byte)mode;
      ItemTemplate item;
      switch(this.action) {
      case 0:
         if(this.pageIndex > 0) {
            --this.pageIndex;
            this.game.sendString(231, new StringBuffer(String.valueOf(GameUtils.padWithZeros(this.category, 2))).append(String.valueOf(this.pageIndex)).toString());
            this.game.dialog.showConnecting();
            break;
         }

         // On the first page this returns early, so the option menu is left enabled.
         return;
      case 1:
         if(this.pageIndex < this.pageCount - 1) {
            ++this.pageIndex;
            this.game.sendString(231, new StringBuffer(String.valueOf(GameUtils.padWithZeros(this.category, 2))).append(String.valueOf(this.pageIndex)).toString());
            this.game.dialog.showConnecting();
         }
         break;
      case 2:
         item = (ItemTemplate)this.items.elementAt(this.display.get(1).selected);
         // Known item types are shown at once from the local record behind a "SYSTEM" prefix;
         // unknown ones are requested with packet 329 and canRequest set so that the reply is
         // displayed.
         if(this.game.mainScreen.hasItem(item.type)) {
            this.game.inventoryScreen.showItemInfo(0, new StringBuffer("SYSTEM").append(this.game.mainScreen.getItemRecord(item.type)).toString(), -1);
         } else {
            this.game.sendInt(329, item.type);
            this.canRequest = true;
            this.game.dialog.showConnecting();
         }
         break;
      case 3:
         item = (ItemTemplate)this.items.elementAt(this.display.get(1).selected);
         boolean weapon = this.game.inventoryScreen.isWeapon(item);
         // Buying is prompted only if InventoryScreen.hasRoom accepts the stack in the bag;
         // otherwise a not-enough-space message is shown.
         if(!InventoryScreen.hasRoom(this.game.mainScreen.player.bagItems, item.type, item.stackSize, this.game.mainScreen.player.bagSize, weapon)) {
            this.game.dialog.showMessage("背包空间不足", true);
         } else {
            this.game.dialog.showMessage(new StringBuffer("是否购买").append(item.label).append("?").toString(), false);
         }
      }

      this.display.get(2).enabled = false;
   }
}
