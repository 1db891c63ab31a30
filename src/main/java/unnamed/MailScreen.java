/*
 * Runs the mail screen through three states: 112 lists a page of mails, 113 composes a mail and
 * 114 shows one mail. onShow builds each state's layout once, when this screen is current and
 * stateChanged is still false; update then routes keys to the state's input handler, and paint
 * draws it. Input handlers send requests through the canvas and usually show a connecting
 * indicator, and handlePacket applies the matching reply and switches state. The list, detail and
 * send paths share messageIds, current, pageIndex and the static folder, selectedId and draftText
 * values.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MailScreen extends BaseScreen {

   // Details of the mail currently being read.
   private static class Current {
      public String sender = "";
      public int money = 0;
      public ItemTemplate item;
      public String body = "";
      /**
       * Copper charged to take the mail. When it is positive, onShow relabels the first action and
       * paintDetail draws a fee line.
       */
      public int fee = 0;
      public int messageId = 0;
      /**
       * Set when the sender equals one of two fixed names. Such mails get only the first entry in
       * the detail action menu.
       */
      public boolean system = false;
   }

   /**
    * Server ids for the rows of the list page now shown, indexed by the row of ScrollMenu 2. Each
    * 371 reply replaces it, and parseDetail reads it.
    */
   private int[] messageIds;
   private PlayerData mailbox;
   private Current current = null;
   /**
    * Item rarity value to preselect in the compose combo box. -1 means none, and leaving compose
    * resets it to -1.
    */
   public static int selectedId = -1;
   /**
    * Zero-based page being shown. It is sent with request 371 and returns to 0 on leaving, on
    * delete and on going back from detail.
    */
   private int pageIndex;
   private int pageCount;
   private String[] bodyLines;
   /**
    * Chooses the item list the compose form draws from: 2 uses bagItems and 3 uses storageItems.
    * It is also the argument of request 321.
    */
   public static int folder = 2;
   /**
    * Compose combo box rows: index 0 is a blank template for no item, followed by each stackable
    * item of the folder. Combo indexes map directly onto this vector.
    */
   private java.util.Vector items;
   private String[] folderNames;
   private String[] actionLabels;
   /**
    * Text copied into the recipient field the next time the compose form is built, then cleared.
    */
   public static String draftText = "";
   /**
    * scroll[0] is the body's vertical offset, 0 or negative. scroll[1] is the body's total height
    * at 20 pixels per line, set while painting.
    */
   private int[] scroll;

   /**
    * Widget list and mailbox are read from the canvas once here, so both must already exist when
    * this screen is created.
    */
   public MailScreen(GameCanvas game) {
      this.pageIndex = 0;
      this.pageCount = 0;
      this.items = new java.util.Vector();
      this.folderNames = new String[]{"\u6536\u4ef6\u7bb1", "\u53d1\u9001\u90ae\u4ef6"};
      this.actionLabels = new String[]{"\u53d6\u4fe1", "\u5220\u9664\u4fe1\u4ef6", "\u56de\u4fe1", "\u9000\u4fe1"};
      this.scroll = new int[2];
      this.game = game;
      this.display = this.game.assets;
      this.mailbox = this.game.mainScreen.player;
   }

   /**
    * Decodes the body as UTF-8 and dispatches on the packet type. Most replies carry their data
    * from the seventh character on, hence substring(6) and charAt(6). Any exception is printed and
    * otherwise ignored, so a malformed reply leaves the state unchanged.
    */
   public final void handlePacket(Packet packet) {
      try {
         String payload = new String(packet.body, "UTF-8");
         switch (packet.type) {
            case 321:
               // Item list reply, stored as bag or storage items according to folder. If the
               // compose form is showing, it is rebuilt so its combo box lists the new items.
               ItemTemplate[] items = this.game.inventoryScreen.parseItems(payload, (byte) folder);
               switch (this.folder) {
                  case 2:
                     this.mailbox.bagItems = items;
                     break;
                  case 3:
                     this.mailbox.storageItems = items;
               }

               if (this.game.stateCode == 113) {
                  this.showComposeForm();
               }
               break;
            case 329:
               // Item definition reply. It is cached under parts[1] only when that key is not
               // already known.
               java.lang.String title = payload.substring(6);
               java.lang.String[] parts = UiBuilder.splitString(title, '|');
               if (!this.game.mainScreen.hasItemInfo(parts[1])) {
                  this.game.mainScreen.itemCache.put(parts[1], payload.substring(6));
               }

               // parseDetail asks for missing definitions, so the open mail's icon, bind state and
               // slot are filled in here once the definition arrives.
               if (this.current != null && this.current.item != null) {
                  this.current.item.iconId = this.game.mainScreen.getItemPrice(this.current.item.type);
                  this.current.item.value = this.game.mainScreen.getItemQuality(this.current.item.type);
                  this.current.item.equipSlot = this.game.mainScreen.getItemType(this.current.item.type);
               }
               break;
            case 371:
               this.game.dialog.resetSelection(2);
               java.lang.String sub = payload.substring(6);
               java.lang.String[] slices = UiBuilder.splitString(sub, '|');
               // slices[0] is the total mail count, at 8 mails per page. A count of 10 gives 2
               // pages, and 8 or 0 gives 1.
               this.pageCount = (UiBuilder.parseIntSafe(slices[0]) - 1) / 8 + 1;
               // After the total come name and id pairs, so 1+2n slices give n rows. For example,
               // 5 slices give 2 names and 2 ids.
               java.lang.String[] names = new java.lang.String[(slices.length - 1) / 2];
               this.messageIds = new int[(slices.length - 1) / 2];
               int idx = 1;

               for (int record = 0; idx < slices.length; ++record) {
                  names[record] = GameUtils.stripSuffix(slices[idx]);
                  this.messageIds[record] = UiBuilder.parseIntSafe(slices[idx + 1]);
                  GameUtils.logMessage(new java.lang.StringBuffer("\u7f16\u53f7").append(this.messageIds[record]).append(" \u53d1\u4ef6\u4eba:")
                          .append(names[record]).toString());
                  idx += 2;
               }

               // Rows are pushed into the widgets only while the list state is active. Otherwise
               // only messageIds is updated.
               if (this.game.stateCode == 112) {
                  ScrollMenu scroller = (ScrollMenu) this.display.get(2);
                  scroller.setItems(names);
                  scroller = (ScrollMenu) this.display.get(1);
                  scroller.setItems(new java.lang.String[]{"\u67e5\u770b\u4fe1\u4ef6", "\u5220\u9664\u4fe1\u4ef6"});
               }
               break;
            case 373:
               this.parseDetail(payload.substring(6));
               break;
            case 374:
               // A '0' in the seventh character means taking the mail failed, and the eighth
               // character picks a message or a return to the list. A '1' means success.
               if (payload.charAt(6) == 48) {
                  if (payload.charAt(7) == 49) {
                     this.game.dialog.showMessage("\u80cc\u5305\u4e0d\u8db3", true);
                  } else if (payload.charAt(7) == 50) {
                     this.game.dialog.showMessage("\u94dc\u5e01\u4e0d\u8db3", true);
                  } else if (payload.charAt(7) == 51) {
                     this.game.setStateCode(112);
                  }
               } else if (payload.charAt(6) == 49) {
                  // Fee is deducted and attached money is credited to the local balance. For
                  // example, energy 100 with fee 10 and money 50 becomes 140. If an item came with
                  // the mail, the bag list is requested again with folder 2.
                  this.mailbox.energy -= this.current.fee;
                  this.mailbox.energy += this.current.money;
                  if (this.current.item != null) {
                     this.game.sendInt(321, 2);
                  }

                  this.game.setStateCode(112);
               }
               break;
            case 377:
               if (payload.charAt(6) == 48) {
                  if (payload.charAt(7) == 49) {
                     this.game.dialog.showMessage("\u94dc\u5e01\u4e0d\u8db3", true);
                  } else if (payload.charAt(7) == 50) {
                     this.game.dialog.showMessage("\u6536\u4ef6\u4eba\u4e0d\u5b58\u5728", true);
                  }
               } else if (payload.charAt(6) == 49) {
                  // When an item was attached, the folder's item list is requested again from the
                  // server.
                  ComboBox folderBox = (ComboBox) this.display.get(6);
                  if (folderBox.getSelectedIndex() > 0) {
                     this.game.sendInt(321, folder);
                  }

                  java.lang.String money = this.display.get(3).text;
                  if (money.length() == 0) {
                     money = "0";
                  }

                  // Local balance drops by a flat 10 plus the money sent. For example, sending 100
                  // from 500 leaves 390. The form is then rebuilt, which clears its fields.
                  this.mailbox.energy -= 10;
                  this.mailbox.energy -= UiBuilder.parseIntSafe(money);
                  this.showComposeForm();
                  this.game.dialog.showMessage("\u53d1\u9001\u6210\u529f", true);
               }
               break;
            case 378:
               // Return reply goes back to the list on the same page.
               this.game.setStateCode(112);
               break;
            case 379:
               // Delete reply restarts the list at page 0.
               this.pageIndex = 0;
               this.game.setStateCode(112);
         }
      } catch (Exception e) {
         Exception error = e;
         e.printStackTrace();
      }

   }

   /**
    * Fields are '|'-separated: a byte, sender, body, money, fee, item type, item label and item
    * count. The mail id comes from the list row still selected, so this depends on messageIds
    * belonging to the page the request was made from.
    */
   private void parseDetail(String detail) {
      ScrollMenu scroller = (ScrollMenu) this.display.get(2);
      this.current = new Current();
      this.current.messageId = this.messageIds[scroller.getSelected()];
      java.lang.String[] tokens = UiBuilder.splitString(detail, '|');
      // The leading token is only checked as a byte. A bad value throws to handlePacket's catch,
      // which leaves current as a fresh empty record and stays in the list state.
      Byte.parseByte(tokens[0]);
      if (tokens[1].equals("\u62cd\u5356\u884c") || tokens[1].equals("\u7ba1\u7406\u5458")) {
         this.current.system = true;
      }

      this.current.sender = GameUtils.stripSuffix(tokens[1]);
      this.current.body = tokens[2];
      this.current.money = UiBuilder.parseIntSafe(tokens[3]);
      this.current.fee = UiBuilder.parseIntSafe(tokens[4]);
      // An item type of 0 means no attachment, so item stays null.
      if (UiBuilder.parseIntSafe(tokens[5]) != 0) {
         this.current.item = new ItemTemplate();
         this.current.item.type = (short) UiBuilder.parseIntSafe(tokens[5]);
         this.current.item.label = tokens[6];
         this.current.item.stackSize = (short) UiBuilder.parseIntSafe(tokens[7]);
         // If the item definition is not loaded yet, it is requested. The 329 reply then fills in
         // icon, bind state and slot.
         if (!this.game.mainScreen.hasItem(this.current.item.type)) {
            this.game.sendInt(329, this.current.item.type);
         } else {
            this.current.item.iconId = this.game.mainScreen.getItemPrice(this.current.item.type);
            this.current.item.value = this.game.mainScreen.getItemQuality(this.current.item.type);
            this.current.item.equipSlot = this.game.mainScreen.getItemType(this.current.item.type);
         }
      }

      // Body is wrapped to the screen width minus 80 pixels and scrolled back to the top before
      // the detail state is entered.
      this.bodyLines = GameUtils.wrapText(this.current.body, GameConfig.screenWidth - 80);
      this.scroll[0] = 0;
      this.game.setStateCode(114);
   }

   /**
    * Builds the list layout, then requests page pageIndex with 371. The connecting indicator stays
    * until the reply fills the rows.
    */
   private void showPage() {
      this.game.dialog.loadLayout(this.game.stateCode);
      this.game.dialog.setItemsAt(0, this.folderNames);
      ScrollMenu scroller = (ScrollMenu) this.display.get(2);
      scroller.title = new java.lang.String[]{"\u53d1 \u4ef6 \u4eba"};
      scroller.setVisibleRows(7);
      scroller.visible3 = false;
      TabBar tabBar = (TabBar) this.display.get(0);
      tabBar.badgeHeight = 260;
      this.display.select(2);
      this.game.sendInt(371, this.pageIndex);
      this.game.dialog.showConnecting();
   }

   /**
    * Rebuilds the compose layout from scratch. It restores draftText into the recipient field,
    * offers the folder's stackable items behind a blank entry and clears the money and fee fields,
    * with quantity set to "0".
    */
   private void showComposeForm() {
      this.game.dialog.loadLayout(this.game.stateCode);
      this.game.dialog.setItemsAt(0, this.folderNames);
      TextInputField textField = (TextInputField) this.display.get(2);
      textField.maxLength = 30;
      textField = (TextInputField) this.display.get(1);
      textField.setText(draftText);
      draftText = "";
      this.items.removeAllElements();
      this.items.addElement(new ItemTemplate());
      ItemTemplate[] source = null;
      if (folder == 2) {
         source = this.mailbox.bagItems;
      } else if (folder == 3) {
         source = this.mailbox.storageItems;
      }

      // Only items accepted by isStackable are offered as attachments.
      for (int i = 0; i < source.length; ++i) {
         if (InventoryScreen.isStackable(source[i])) {
            this.items.addElement(source[i]);
         }
      }

      AnimatedSprite sprite = (AnimatedSprite) this.display.get(8);
      sprite.setFrames(this.game.dialog.pullHandleImages);
      sprite.centered = true;
      java.lang.String[] labels = new java.lang.String[this.items.size()];
      int[] keys = new int[this.items.size()];
      int[] colors = new int[this.items.size()];
      // Row 0 is the placeholder entry, drawn in white with icon key 0.
      labels[0] = "\u65e0";
      keys[0] = 0;
      colors[0] = 16777215;

      for (int i = 1; i < this.items.size(); ++i) {
         ItemTemplate itemTemplate = (ItemTemplate) this.items.elementAt(i);
         // Each row's icon id is refreshed from the item definition and written back onto the
         // template. Its colour is bindColors indexed by the item's quality value.
         itemTemplate.iconId = this.game.mainScreen.getItemPrice(itemTemplate.type);
         keys[i] = itemTemplate.iconId;
         labels[i] = this.game.mainScreen.getItemName(itemTemplate.type);
         colors[i] = ItemTemplate.bindColors[this.game.mainScreen.getItemQuality(itemTemplate.type)];
      }

      ComboBox comboBox = (ComboBox) this.display.get(6);
      comboBox.setOptions(labels);
      comboBox.setRowIcons(keys);
      comboBox.setRowColors(colors);
      TabBar tabBar = (TabBar) this.display.get(0);
      tabBar.selected = 1;
      this.game.dialog.setTextAt(3, "");
      this.game.dialog.setTextAt(8, "0");
      this.game.dialog.setTextAt(4, "");
      this.display.select(1);
      // When selectedId is set, the first item whose rarity equals it is preselected, and its full
      // stack count goes into the quantity field.
      if (selectedId != -1) {
         for (int i = 1; i < this.items.size(); ++i) {
            ItemTemplate itemTemplate = (ItemTemplate) this.items.elementAt(i);
            if (itemTemplate.rarity == selectedId) {
               comboBox.setSelectedIndex(i);
               this.game.dialog.setTextAt(8, comboBox.getSelectedIndex() == 0 ? "0" : java.lang.String.valueOf(itemTemplate.stackSize));
               break;
            }
         }
      }

      Label label = (Label) this.display.get(9);
      label.setIcon(this.game.dialog.selectorImages[1]);
      label.colors[1] = 11757097;
      label = (Label) this.display.get(8);
      label.setIcon(this.game.dialog.pullHandleImages[0]);
      label.centered = false;
      label.colors[1] = 11757097;
      sprite = (AnimatedSprite) this.display.get(11);
      sprite.setFrames(new Image[]{this.game.dialog.selectorImages[1], this.game.dialog.selectorImages[0]});
      sprite.colors[0] = 11757097;
      sprite.colors[1] = 10035712;
   }

   /**
    * Compose input. A pending dialog result is handled first, and result 1 moves focus to widget
    * 11. Otherwise the focused widget and the key drive the combo box, the quantity picker and the
    * send action.
    */
   private void handleSendInput() {
      byte confirmResult = this.game.dialog.handleSelectKey(1, this.key);
      if (confirmResult != -1) {
         if (confirmResult == 1) {
            this.display.select(11);
         }

      } else {
         ComboBox comboBox = (ComboBox) this.display.get(6);
         QuantityPicker quantityPicker = (QuantityPicker) this.display.get(10);
         // While the combo box has focus, the quantity field follows its selection: 0 for the
         // blank row, otherwise the item's full stack.
         if (this.display.selectedIndex == 6) {
            ItemTemplate itemTemplate = (ItemTemplate) this.items.elementAt(comboBox.getSelectedIndex());
            this.game.dialog.setTextAt(8, comboBox.getSelectedIndex() == 0 ? "0" : java.lang.String.valueOf(itemTemplate.stackSize));
         }

         this.key = this.game.dialog.handleKeyPress(this.key);
         // Keys -3 and -4 leave compose for the list unless the quantity picker has focus.
         if (this.key != -3 && this.key != -4) {
            if (this.game.isSelectKey(this.key)) {
               // Select on the quantity field opens the picker with range 1 to the stack size, but
               // only when a real item is chosen. Select on the open picker copies its value back
               // and returns focus to the field.
               if (this.display.selectedIndex == 8) {
                  if (this.items.size() > 1 && comboBox.getSelectedIndex() != 0) {
                     quantityPicker.setRange(1, ((ItemTemplate) this.items.elementAt(comboBox.getSelectedIndex())).stackSize);
                     quantityPicker.setPosition(25, 210);
                     quantityPicker.selected = 1;
                     quantityPicker.enabled = true;
                     this.display.dimBackground = true;
                     this.display.select(10);
                     this.resetKey();
                  }
               } else if (this.display.selectedIndex == 10) {
                  this.game.dialog.setTextAt(8, java.lang.String.valueOf(quantityPicker.selected));
                  quantityPicker.enabled = false;
                  this.display.dimBackground = false;
                  this.display.select(8);
               }

               // Select on widget 11 validates and sends. Empty money and fee become 0, and a mail
               // needs a recipient, money no larger than the balance, and at least a subject, an
               // item or some money.
               if (this.display.selectedIndex == 11) {
                  java.lang.String recipient = this.display.get(1).text;
                  java.lang.String subject = this.display.get(2).text;
                  java.lang.String amount = this.display.get(3).text;
                  java.lang.String fee = this.display.get(4).text;
                  if (fee.length() == 0) {
                     fee = "0";
                  }

                  if (amount.length() == 0) {
                     amount = "0";
                  }

                  if (recipient.length() == 0) {
                     this.game.dialog.showMessage("\u6536\u4ef6\u4eba\u4e0d\u80fd\u4e3a\u7a7a", true);
                  } else if (UiBuilder.parseIntSafe(amount) > this.mailbox.energy) {
                     this.game.dialog.showMessage("\u8981\u53d1\u9001\u7684\u94dc\u8d26\u76ee\u4e0d\u8db3", true);
                  } else if (subject.length() == 0 && comboBox.getSelectedIndex() == 0 && UiBuilder.parseIntSafe(amount) == 0) {
                     this.game.dialog.showMessage("\u81f3\u5c11\u8981\u6709\u5185\u5bb9,\u7269\u54c1\u6216\u94dc\u5e01", true);
                  } else {
                     // Item mails send enchantLevel minus 1, recipient, subject, money, fee, the
                     // item's rarity and the quantity. Plain mails send 0 first and 0|0 for the
                     // item parts.
                     if (comboBox.getSelectedIndex() > 0) {
                        ItemTemplate itemTemplate = (ItemTemplate) this.items.elementAt(comboBox.getSelectedIndex());
                        this.game.sendString(377, new java.lang.StringBuffer(java.lang.String.valueOf(itemTemplate.enchantLevel - 1))
                                .append("|").append(GameUtils.normalizeKey(recipient)).append("|").append(subject).append("|")
                                .append(amount).append("|").append(fee).append("|").append(itemTemplate.rarity).append("|")
                                .append(this.display.get(8).text).toString());
                     } else {
                        this.game.sendString(377, new java.lang.StringBuffer("0|").append(GameUtils.normalizeKey(recipient))
                                .append("|").append(subject).append("|").append(amount).append("|").append(fee).append("|0|0").toString());
                     }

                     this.game.dialog.showConnecting();
                  }
               }
            } else if (this.key == -7) {
               if (comboBox.expanded) {
                  comboBox.expanded = false;
               } else {
                  selectedId = -1;
                  folder = 2;
                  if (this.game.prevStateCode != 16 && this.game.prevStateCode != 15) {
                     this.game.cityScene.returnToCity();
                  } else {
                     this.game.setStateCode(this.game.prevStateCode);
                  }
               }
            }
         } else if (this.display.selectedIndex != 10) {
            selectedId = -1;
            this.game.setStateCode(112);
            this.pageIndex = 0;
         }

         // The key is not cleared while widget 10 has focus, so the picker sees it again on the
         // next tick.
         this.clearKeyIf(this.display.selectedIndex != 10);
      }
   }

   /**
    * List input. ScrollMenu 2 holds the mail rows and ScrollMenu 1 the action menu that Select
    * opens.
    */
   private void handleListInput() {
      ScrollMenu scroller1 = (ScrollMenu) this.display.get(2);
      ScrollMenu scroller2 = (ScrollMenu) this.display.get(1);
      byte confirmResult = this.game.dialog.handleSelectKey(0, this.key);
      // Dialog result 2 confirms deleting the selected mail; 3 (no) closes the action menu as
      // Back does.
      if (confirmResult != -1) {
         if (confirmResult == 2) {
            this.game.dialog.showConnecting();
            this.game.sendInt(379, this.messageIds[scroller1.getSelected()]);
         } else if (confirmResult == 3) {
            scroller2.enabled = false;
            this.display.select(2);
         }

      } else {
         if (this.game.isUpKey(this.key) || this.game.isDownKey(this.key)) {
            // Down on the page's last row moves to the next page, and up on row 0 moves to the
            // previous one. The page is then requested again.
            if (this.pageIndex < this.pageCount - 1 && scroller1.selected == scroller1.getCount() - 1 && this.game.isDownKey(this.key)) {
               ++this.pageIndex;
               this.showPage();
               this.resetKey();
            }

            if (this.pageIndex > 0 && scroller1.selected == 0 && this.game.isUpKey(this.key)) {
               --this.pageIndex;
               this.showPage();
               this.resetKey();
            }
         }

         this.game.dialog.handleKeyPress(this.key);
         if (!this.game.isLeftKey(this.key) && !this.game.isRightKey(this.key)) {
            // Select on a row opens the action menu. With the menu open, entry 0 requests the mail
            // with 373, and entry 1 asks for a delete confirmation whose result is handled above.
            if (this.game.isSelectKey(this.key)) {
               if (scroller1.getCount() > 0) {
                  if (scroller2.enabled) {
                     if (scroller2.selected == 0) {
                        if (scroller1.getCount() > 0) {
                           this.game.sendInt(373, this.messageIds[scroller1.getSelected()]);
                           this.game.dialog.resetSelection(0);
                           this.game.dialog.showConnecting();
                        }
                     } else if (scroller2.selected == 1) {
                        this.game.dialog.showMessage("\u662f\u5426\u8981\u5220\u9664\u6b64\u4fe1\u4ef6?", false);
                     }
                  } else {
                     this.game.dialog.toggleCheck(1);
                  }
               }
            } else if (this.key == -7) {
               if (scroller2.enabled) {
                  scroller2.enabled = false;
                  this.display.select(2);
               } else {
                  this.game.cityScene.returnToCity();
                  this.pageIndex = 0;
               }
            }
         } else {
            // Left or right switches to the compose state.
            this.game.setStateCode(113);
         }

         this.resetKey();
      }
   }

   /**
    * Detail input. Dialog result 2 confirms paying the fee and sends 374. Select opens the action
    * menu or runs its chosen entry, and up and down scroll the body.
    */
   private void handleDetailInput() {
      byte confirmResult = this.game.dialog.handleSelectKey(1, this.key);
      if (confirmResult != -1) {
         if (confirmResult == 2) {
            this.game.sendInt(374, this.current.messageId);
            this.game.dialog.showConnecting();
         }

      } else {
         ScrollMenu scroller = (ScrollMenu) this.display.get(0);
         this.game.dialog.handleKeyPress(this.key);
         if (this.game.isSelectKey(this.key)) {
            if (scroller.enabled) {
               // Entry numbers follow the menu built below, so a system mail can only reach case
               // 0.
               switch (scroller.getSelected()) {
                  case 0:
                     boolean slotFull = false;
                     // Taking is refused locally if the fee exceeds the balance or the bag has no
                     // room for the attachment. A positive fee first asks for confirmation, and a
                     // free mail is taken at once.
                     if (this.current.item != null && !InventoryScreen.hasRoom(this.mailbox.bagItems, this.current.item.type, this.current.item.stackSize, this.mailbox.bagSize, InventoryScreen.isWearable(this.current.item))) {
                        slotFull = true;
                     }

                     if (this.mailbox.energy < this.current.fee) {
                        this.game.dialog.showMessage("\u6ca1\u6709\u8db3\u591f\u7684\u94b1\u4ed8\u8d39\u53d6\u4fe1", true);
                     } else if (slotFull) {
                        this.game.dialog.showMessage("\u80cc\u5305\u5df2\u6ee1,\u65e0\u6cd5\u53d6\u4fe1", true);
                     } else if (this.current.fee > 0) {
                        this.game.dialog.showMessage(new java.lang.StringBuffer("\u662f\u5426\u8981\u652f\u4ed8").append(this.current.fee).append("\u94dc\u5e01\u53d6\u4fe1?").toString(), false);
                     } else {
                        this.game.sendInt(374, this.current.messageId);
                        this.game.dialog.showConnecting();
                     }
                     break;
                  case 1:
                     this.game.sendInt(379, this.current.messageId);
                     this.game.dialog.showConnecting();
                     break;
                  case 2:
                     // Reply builds the compose form right away and puts the sender into the
                     // recipient field.
                     this.game.stateCode = 113;
                     this.showComposeForm();
                     this.game.dialog.setTextAt(1, this.current.sender);
                     break;
                  case 3:
                     scroller.enabled = false;
                     // Return is sent for the mail being viewed; the 378 reply moves back to the
                     // list.
                     this.game.sendInt(378, this.current.messageId);
                     this.game.dialog.showConnecting();
                     break;
                  default:
                     break;
               }

               scroller.enabled = false;
            } else {
               // The menu shows actionLabels[0], plus three more entries unless the mail is a system
               // mail.
               java.util.Vector options = new java.util.Vector();
               options.addElement(this.actionLabels[0]);
               if (!this.current.system) {
                  options.addElement(this.actionLabels[1]);
                  options.addElement(this.actionLabels[2]);
                  options.addElement(this.actionLabels[3]);
               }

               scroller.setItems(UiBuilder.vectorToStrings(options, 0, true));
               scroller.setColors(11757853, 16367190);
               this.game.dialog.toggleCheck(0);
            }

            this.resetKey();
         } else if (this.game.isDownKey(this.key)) {
            // Scrolling works only when the body is taller than 145 pixels, in steps of 5 between
            // 0 and 140 minus the body height. For example, 10 lines (200 px) stop at -60. For
            // shorter bodies the key is just cleared.
            if (this.scroll[1] > 145) {
               if (this.scroll[0] > -this.scroll[1] + 140) {
                  this.scroll[0] -= 5;
               }
            } else {
               this.resetKey();
            }
         } else if (this.game.isUpKey(this.key)) {
            if (this.scroll[1] > 145) {
               if (this.scroll[0] < 0) {
                  this.scroll[0] += 5;
               }
            } else {
               this.resetKey();
            }
         } else if (this.key == -7) {
            if (scroller.enabled) {
               scroller.enabled = false;
            } else {
               this.pageIndex = 0;
               this.game.setStateCode(112);
            }

            this.resetKey();
         }
      }

   }

   /**
    * Draws nothing until onShow has built the state's layout. The list view shows the page as
    * pageIndex+1 of pageCount, with arrows when earlier or later pages exist.
    */
   public final void paint(Graphics graphics) {
      if (!this.game.stateChanged) {
         return;
      }
      switch (this.game.stateCode) {
         case 112:
            this.game.dialog.drawBackground(graphics, false);
            ScrollMenu scroller = (ScrollMenu) this.display.get(2);
            scroller.showTopArrow = this.pageIndex != 0;
            scroller.showBottomArrow = this.pageIndex < this.pageCount - 1;
            graphics.setColor(16504196);
            graphics.drawString(new java.lang.StringBuffer("\u7b2c ").append(this.pageIndex + 1).append("/").append(this.pageCount).append(" \u9875").toString(), GameConfig.screenWidth / 2, GameConfig.screenHeight - 6 - 22, 17);
            this.game.dialog.drawLevelIndicators(graphics, 3, 1, false);
            this.display.drawAll(graphics);
            break;
         case 113:
            this.paintAttachment(graphics);
            break;
         case 114:
            this.paintDetail(graphics);
      }

   }

   /**
    * Runs once per state change: when this screen is current and stateChanged is false, it sets
    * the flag and builds the layout for 112, 113 or 114. The detail state picks the first action
    * label from fee, item and money.
    */
   public final void onShow() {
      if (this.game.currentScreen == this && !this.game.stateChanged) {
         this.game.stateChanged = true;
         switch (this.game.stateCode) {
            case 112:
               this.showPage();
               break;
            case 113:
               this.showComposeForm();
               break;
            case 114:
               this.game.dialog.loadLayout(this.game.stateCode);
               this.actionLabels[0] = this.current.fee > 0 ? "\u4ed8\u8d39\u53d6\u4fe1" : (this.current.item == null && this.current.money <= 0 ? "\u8bfb\u53d6" : "\u62ff\u53d6\u94b1\u7269");
         }
      }

   }

   /**
    * Routes input by state, and only after onShow has set stateChanged.
    */
   public final void update() {
      if (!this.game.stateChanged) {
         return;
      }
      switch (this.game.stateCode) {
         case 112:
            this.handleListInput();
            break;
         case 113:
            this.handleSendInput();
            break;
         case 114:
            this.handleDetailInput();
      }

   }

   /**
    * Compose drawing: a 260-pixel frame just below the tab bar, then all widgets.
    */
   private void paintAttachment(Graphics graphics) {
      this.game.dialog.drawBackground(graphics, false);
      AnchoredWidget tabBar = (TabBar) this.display.get(0);
      GameUtils.drawFrame(graphics, tabBar.left - 6, tabBar.top + tabBar.height + 4, tabBar.width + 10, 260, AnchoredWidget.borderColors, true, true);
      this.game.dialog.drawLevelIndicators(graphics, 3, 1, false);
      this.display.drawAll(graphics);
   }

   /**
    * Draws sender, then the scrollable body box, then the attachment lines top to bottom,
    * advancing cursorY 20 pixels per line. The item's icon and name are offset by multiples of one
    * character's width.
    */
   private void paintDetail(Graphics graphics) {
      this.game.dialog.drawBackground(graphics, false);
      int xOffset = 30;
      int cursorX = 0;
      int cursorY = 0;
      int charWidth = GameUtils.stringWidth("\u56fd", graphics.getFont());
      GameUtils.drawFrame(graphics, 3, 3, GameConfig.screenWidth - 6, GameConfig.screenHeight - 20, AnchoredWidget.borderColors, true, true);
      graphics.setColor(0);
      graphics.drawString(new java.lang.StringBuffer("\u53d1\u4fe1\u4eba:").append(this.current.sender).toString(), xOffset, 8, 20);
      cursorY += 28;
      cursorY += 7;
      if (this.current.body != null) {
         GameUtils.drawFrame(graphics, 20, 32, GameConfig.screenWidth - 40, 145, AnchoredWidget.borderColors, true, true);
         // A scroll bar is drawn only when the body is taller than the box. Its arguments come
         // from scroll[0] and scroll[1] divided by 10.
         if (this.scroll[1] > 145) {
            GameUtils.drawBar(graphics, GameConfig.screenWidth - 20, 32, 5, 145, -this.scroll[0] / 10, (this.scroll[1] - 140 + 5) / 10);
         }

         // Clipping to the body box hides scrolled lines outside it, and the full-screen clip is
         // restored afterwards.
         graphics.setClip(20, 35, GameConfig.screenWidth - 40, 140);
         graphics.setColor(0);
         // Body height is recorded on each paint, and handleDetailInput compares it with 145.
         this.scroll[1] = this.bodyLines.length * 20;

         for (int i = 0; i < this.bodyLines.length; ++i) {
            graphics.drawString(this.bodyLines[i], 35, 35 + i * 20 + this.scroll[0], 20);
         }

         graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
         cursorY = 175;
         cursorY += 3;
      }

      // Attachment header appears when money, an item or a fee is present, and it indents the
      // following lines by 10.
      if (this.current.money > 0 || this.current.item != null || this.current.fee > 0) {
         graphics.setColor(0);
         graphics.drawString("\u9644\u4ef6", xOffset, cursorY, 20);
         cursorY += 20;
         xOffset += 10;
      }

      if (this.current.money > 0) {
         graphics.setColor(0);
         graphics.drawString(new java.lang.StringBuffer("\u94dc\u5e01:").append(java.lang.String.valueOf(this.current.money)).toString(), xOffset, cursorY, 20);
         cursorY += 20;
      }

      if (this.current.item != null) {
         graphics.setColor(0);
         graphics.drawString("\u7269\u54c1:", xOffset, cursorY, 20);
         UiBuilder.drawIconButton(graphics, this.current.item.iconId, xOffset + charWidth * 4, cursorY - 2, 20, false, true);
         // Name colour is bindOutlineColors indexed by the item's value, which parseDetail or the
         // 329 reply filled from the item definition.
         graphics.setColor(ItemTemplate.bindOutlineColors[this.current.item.value]);
         graphics.drawString(new java.lang.StringBuffer(java.lang.String.valueOf(this.current.item.label)).append(" X ").append(this.current.item.stackSize).toString(), xOffset + charWidth * 6, cursorY, 20);
         cursorY += 20;
      }

      if (this.current.fee > 0) {
         graphics.setColor(16771371);
         graphics.drawString(new java.lang.StringBuffer("\u53d6\u4fe1\u9700\u8981\u4ed8\u8d39:").append(java.lang.String.valueOf(this.current.fee)).toString(), xOffset, cursorY, 20);
      }

      this.game.dialog.drawLevelIndicators(graphics, 3, 1, false);
      this.display.drawAll(graphics);
   }
}
