/*
 * Shop screen that asks the server for an item list, shows it in a table and sends purchase
 * requests. tick calls updateCounter, update and onShow. onShow lays out widgets once per entry,
 * updateCounter sends the list request for the selected tab, and update turns keys into tab
 * changes, submenu choices, quantity entry and purchases. Replies come through handlePacket. A
 * successful purchase (51) triggers a list reload (73), which triggers a bag request (321), whose
 * handler finally shows the result message. Widgets by index are the tab bar 0, item table 1,
 * description text 2, info/buy submenu 3, quantity picker 4 and label 5.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ShopScreen extends BaseScreen {

   private String[] itemCategories= {
      "\u836f\u6c34",
      "\u62a4\u7b26",
      "\u5176\u5b83"
   };   
   private String[] tabNames= {
         "\u7269\u54c1\u4fe1\u606f",
         "\u8d2d\u4e70\u5546\u54c1"
   };   
   /**
    * Indexed by the selected tab to choose the id sent with the list request: tab 0 sends 25, tab
    * 1 sends 27, tab 2 sends 26.
    */
   private int[] stateIds= {
      25,
      27,
      26
   };   
   /**
    * Adds GameConfig.cellSize per tick until 500, then requests the list. onShow sets it to 500 so
    * the first request is immediate. setCursor resets it to 0, so with a cellSize of 50 a tab
    * switch waits 10 ticks.
    */
   private int counter= 0;
   /**
    * True once the current tab's list has been requested; until then the select key is swallowed
    * and the item effect is not drawn.
    */
   private boolean canSelect1= false;

   private PlayerData player;
   /**
    * One entry per table row, rebuilt by loadItems; null after a tab switch, which paint checks
    * before indexing.
    */
   private int[] currentStock;
   private int[] currentCount;
   /**
    * Flat server fields, eight per item: 0 the item id used for counts, info and purchase, 1 name,
    * 3 price, 5 colour index, 6 icon, 7 stock.
    */
   private String[] items;
   /**
    * Holds the purchase result message from packet 51 until the 321 bag reply displays and clears
    * it.
    */
   private String tempStr= "";
   
   /**
    * True only when item info was requested from the info submenu; a 329 reply then opens the info
    * view. Requests sent while buying set it false, so their reply is not shown.
    */
   public boolean needReloadItemResult= false;

   public ShopScreen(GameCanvas game) {
      this.game= game;
      display= game.assets;
      this.player= game.mainScreen.player;
   }

   /**
    * Bodies are decoded as UTF-8. Any exception, including index errors from a short body, is
    * printed and swallowed, leaving the screen as it was.
    */
   public final void handlePacket(Packet message) {
      try {
         String vars= new String(message.body,"UTF-8");

         switch (message.type) {
            case 73 :                
                if( display.hasHero )game.dialog.resetSelection(1);
                
                loadItems(vars);
                // This literal matches the one stored on a successful purchase, so a list reload
                // after a buy also requests the bag (321), whose reply shows the message.
                if (tempStr.equals("\u8d2d\u4e70\u6210\u529f")) {                   
                   game.sendString(321, "2");
                   game.dialog.showConnecting();
                }
                
               break;
            case 321 :
               if( display.hasHero )game.dialog.resetSelection(1);
               
               // 更新物品数量
               this.player.bagItems = game.inventoryScreen.parseItems(vars, (byte) 2);
               game.mainScreen.refreshItemNames();
               //更新当前拥有数
               for( int i = 0; i < items.length; i += 8 ){
                  currentCount[ i / 8 ] = EnhanceScreen.countItems( this.player, UiBuilder.parseIntSafe(items[i]) );                        
               }
               game.dialog.setTextAt(5, "\u80cc\u5305\u5927\u5c0f "+this.player.bagItems.length+" / "+this.player.bagSize);
               if (tempStr.length() > 0) {
                  game.dialog.showMessage(tempStr, true);
                  tempStr = "";
               }

               break;
            case 51 :
               // Character 6 is the result flag and character 7 the failure reason. On success,
               // '|'-separated ints follow from character 7: copper, goldCoins, stock, then the new
               // column-1 number.
               if (vars.charAt(6) == '1') { // 购买成功
                  tempStr = "\u8d2d\u4e70\u6210\u529f";
                  game.inventoryScreen.waitingBag = true;
                  int[] tmp1 = UiBuilder.splitInts(vars.substring(7), '|');
                  this.player.energy = tmp1[0];
                  this.player.goldCoins = tmp1[1];
                  int y = 0;
                  //更新当前选项目的库存
                  ScrollMenu menu= (ScrollMenu) this.display.get(1);
                  String str= menu.getCell(menu.getSelected(), 1);
                  // Keeps the two-character suffix that loadItems appends to the price, putting
                  // tmp1[3] in front of it; the stock array takes tmp1[2].
                  menu.setCell(menu.getSelected(), 1,String.valueOf(tmp1[3])+ str.substring(str.length()-2));
                  currentStock[menu.getSelected()]= tmp1[2]; 

                  if( !display.hasHero )game.dialog.showConnecting();
                  
                  //刷新物品信息
                  TabBar tabs= (TabBar) this.display.get(0);
                  // 0x49 is 73, so the reply reloads the table through loadItems and continues the
                  // chain toward the bag refresh.
                  game.sendInt((byte) 0x49, stateIds[tabs.selected]);
                  
               } else if (vars.charAt(6) == '0') { // 购买失败
                  // Codes 1 to 4 each pick a message, and code 1 also shows the bag-full tip; any
                  // other code shows whatever tempStr already holds.
                  switch (vars.charAt(7)) {
                     case '1' :
                        tempStr = "\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3";
                        game.keyHandler.showBagFullTip();                       
                        break;
                     case '2' :
                        tempStr = "\u94dc\u5e01\u4e0d\u8db3";
                        break;
                     case '3' :
                        tempStr = "\u91d1\u5e01\u4e0d\u8db3";
                        break;
                     case '4' :
                        tempStr = "\u516c\u4f1a\u79ef\u5206\u4e0d\u8db3";
                        break;
                  }
                  game.dialog.showMessage(this.tempStr, true);
               }
               break;
            case 329:
               if (needReloadItemResult) {                 
                  // The reply is split after its six-character header, and field 6 is passed as
                  // the third argument of showItemInfo.
                  String[] out1 = UiBuilder.splitString(vars.substring(6), '|');                 
                  game.inventoryScreen.showItemInfo(0, vars, UiBuilder.parseIntSafe(out1[6]));
               }
               break;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Rows are items.length / 8. Example: 16 fields give two rows, and row 1 reads items[8] to
    * items[15]. The quantity picker is reset to 1 within 1 to 99 for the new list.
    */
   private void loadItems(String vars) {
      ScrollMenu menuItems=(ScrollMenu) this.display.get(1);
      ScrollMenu menuTabs=(ScrollMenu) this.display.get(3);
      QuantityPicker spinner=(QuantityPicker) this.display.get(4);
      spinner.setRange(1, 99);
      spinner.selected = 1;
      menuTabs.setItems(this.tabNames);
      items = UiBuilder.splitString(vars.substring(6), '|');
      String goods[][] = new String[items.length / 8][2];
      this.currentStock = new int[items.length / 8];
      this.currentCount = new int[items.length / 8];
      int[] icons= new int[items.length / 8];
      int[] colors= new int[items.length / 8];
      for (int i = 0; i < items.length; i += 8) {
         goods[i / 8][0] = items[i + 1];
         goods[i / 8][1] = items[i + 3] + " \u91d1";
         icons[i / 8] = UiBuilder.parseIntSafe(items[i + 6]);
         // Row colour comes from ItemTemplate.bindColors indexed by field 5.
         colors[i / 8] = ItemTemplate.bindColors[UiBuilder.parseIntSafe(items[i + 5])];
         // 设置当前拥有物品数量
         this.currentCount[i / 8] = EnhanceScreen.countItems(this.player, UiBuilder.parseIntSafe(items[i]));
         // 设置当前库存数量
         this.currentStock[i / 8] = UiBuilder.parseIntSafe(items[i + 7]);
      }
      menuItems.setRowColors(colors);
      menuItems.setRows(goods);
      menuItems.title= (new String[] { "\u5546\u54c1", "\u4e70\u4ef7" });
      menuItems.setVisibleRows(5);
      menuItems.visible3= false;
      menuItems.setRowIcons(icons);
      int[] setups={ 30, 125 } ; 
      menuItems.setColumnOffsets(setups);
      
   }
   
   private void updateCounter(){
      // Runs only while the screen is shown and the current tab's list has not yet been requested.
      if( game.stateChanged && !canSelect1 ){
         counter += GameConfig.cellSize;
         if( counter >= 500 ){
            counter = 0;
            TabBar tabs= (TabBar) this.display.get(0);
            game.sendInt((byte) 0x49, stateIds[tabs.selected]);
            canSelect1= true;  
            game.dialog.showConnecting();
         }            
      }      
   }

   /**
    * Nothing is drawn until onShow has set stateChanged. Anchor 24 is RIGHT|TOP and 17 is
    * HCENTER|TOP in MIDP Graphics.
    */
   public final void paint(Graphics g) {
      if (game.stateChanged) {
         // 画黑色边框
         game.dialog.drawBackground(g, false);
         // 画对话框
         game.dialog.drawLevelIndicators(g, 3, 1, false);
         // 显示表格、菜单及动画人物
         this.display.drawAll(g);

         ScrollMenu subMenu1= (ScrollMenu) this.display.get(1);
         TypewriterText subStr2= (TypewriterText) this.display.get(2);
         TabBar subTab1= (TabBar) this.display.get(0);
         g.setColor(0x992200);
         // Tab 1 shows a player preview with the owned count and gold on the right; other tabs
         // show stock and owned count centred under the table.
         if (subTab1.selected == 1) {
            GameUtils.drawFrame(g, 130, 219, 90, 65, AnchoredWidget.borderColors, true, false);
            g.setColor(0x992200);
            subStr2.enabled= false;

            if( this.currentStock != null && this.currentCount != null && subMenu1.selected < this.currentCount.length && subMenu1.selected < this.currentStock.length ){
               g.drawString("\u62e5\u6709:" + this.currentCount[subMenu1.selected], GameConfig.screenWidth - 30, 233,
                     24);
            }
            g.drawString("\u91d1\u5e01:" + this.player.goldCoins, GameConfig.screenWidth - 30, 258,
                  24); 
            int translation[]= new int[ 2 ];
            // Built by subtracting the player's anchor and adding 60, 279, so the preview is
            // placed near the frame drawn at 19, 219 wherever the player stands.
            int[] offset= { -this.player.anchorX + 60, -this.player.anchorY + 279 };
            GameUtils.drawFrame(g, 19, 219, 106, 65, AnchoredWidget.borderColors, true, false);
            // 查看人物
            this.player.setFacing( 1 );
            this.player.paint(g, translation, offset, true);
            // 显示选定人物
            SpriteRenderer.drawPlayerEffect(g, this.player, this.player.anchorX, this.player.anchorY, false,
                  this.game.mainScreen.weaponEffects, translation, offset);
            // A full-screen clip is restored before the second effect pass.
            g.setClip(0,0,GameConfig.screenWidth,GameConfig.screenHeight);
            
            // Field 0 of the selected row is drawn on the player only after this tab's list was
            // requested, and only while the selection lies within the list, as checked above.
            if( canSelect1 && this.currentCount != null && subMenu1.selected < this.currentCount.length ){
               // 显示选定人物
               SpriteRenderer.drawPlayerEffect(g, this.player, UiBuilder.parseIntSafe(items[subMenu1.selected * 8]), this.player.anchorX, this.player.anchorY,
                     false, this.game.mainScreen.itemEffects, translation, offset);               
            }
            
         } else {
            subStr2.enabled= true;

            if (this.currentStock != null && this.currentCount != null && subMenu1.selected < this.currentCount.length && subMenu1.selected < this.currentStock.length) {
               g.drawString("\u5e93\u5b58:" + this.currentStock[subMenu1.selected] + " \u62e5\u6709:" + this.currentCount[subMenu1.selected],
                     GameConfig.screenWidth / 2, 233, 17);
            }
            g.drawString("\u91d1\u5e01:" + this.player.goldCoins, GameConfig.screenWidth / 2, 258,
                  17);
         }
      }
   }

   public final void onShow() {
      // Runs once per entry: setting stateChanged stops repeats until that flag is cleared.
      // Because tick calls onShow last, the list request goes out on the following tick.
      if (this.game.currentScreen == this && !game.stateChanged) {
         game.stateChanged = true;
         game.dialog.loadLayout(15);
         this.display.select(1);
         game.dialog.setItemsAt(0, this.itemCategories);
         ScrollMenu subMenu1= (ScrollMenu) this.display.get(1);
         subMenu1.visible3= false;
         subMenu1.title= new String[]{"\u7269\u54c1","\u91d1\u5e01"} ;
         subMenu1.setColumnOffsets(new int[]{ 30, 150 });
         // 选项卡
         TabBar subTab1= (TabBar) this.display.get(0);
         subTab1.badgeHeight= 260;
         subTab1.spacing= 50;
         //菜单说明
         TypewriterText subStr2= (TypewriterText) this.display.get(2);
         subStr2.enabled= false;
         subStr2.setWidth(GameConfig.screenWidth-45);
         subStr2.waitAtEnd= false;
         subStr2.autoFit= true;
         subStr2.loopWhenDone= false;
         Label label1= (Label) this.display.get(5);
         label1.textColor= 0xFBD584;
         QuantityPicker spinner=(QuantityPicker) this.display.get(4);
         // 17 is HCENTER|TOP, centring the picker horizontally at y 120.
         spinner.setAnchor( 17 );
         spinner.setPosition( GameConfig.screenWidth/2 , 120 );
         this.display.select(1);
         game.dialog.setTextAt(5, "\u80cc\u5305\u5927\u5c0f "+this.player.bagItems.length+" / "+this.player.bagSize);
         
         // Starting at 500 makes the next updateCounter send the list request at once.
         counter= 500;
         canSelect1= false; 
         
      }
   }

   public final void tick() {
      updateCounter();
      update();
      onShow();
   }

   // 显示提示
   private void confirmPurchase() {
      boolean hasGold = true;
      ScrollMenu subMenu1= (ScrollMenu) this.display.get(1);
      QuantityPicker spinner=(QuantityPicker) this.display.get(4);
      // Price is read back from the cell by dropping its two-character suffix. Example: "120" plus
      // the suffix gives 120; with 3 selected, the total is 360 and is compared to goldCoins. A
      // non-numeric cell throws here.
      int pricePer= Integer.parseInt( subMenu1.getCell(subMenu1.selected, 1).substring(0,subMenu1.getCell(subMenu1.selected, 1).length()-2) );
      
      int total = pricePer * spinner.selected;      
      if ( this.player.goldCoins < total ) {
         game.dialog.showMessage("\u5171\u9700\u8981\u82b1\u8d39" + total + "\u91d1\u5e01,\u76ee\u524d\u91d1\u5e01\u4e0d\u8db3", true);
         hasGold = false;
      }
      if( hasGold ){
         String priceStr="";
         // The confirmation shows field 3 times the quantity only when field 3 is not "0"; the
         // gold check above uses the price from the cell.
         if( !items[subMenu1.selected * 8+3].equals("0") ){
            priceStr+=(UiBuilder.parseIntSafe(items[subMenu1.selected * 8+3]) * spinner.selected) + "\u91d1\u5e01";
         }
         game.dialog.showMessage("\u662f\u5426\u8981\u82b1\u8d39" + priceStr + "\u8d2d\u4e70" + spinner.selected + "\u4e2a" + subMenu1.text + "?", false);
      }
      // The picker is closed whichever branch ran, and the answer to the dialog comes back through
      // handleSelectKey in update.
      spinner.enabled= false;
      resetKey();
   }
   
   public final void update() {
      
      if( !game.stateChanged )return;
      
      // Any result other than -1 means the dialog took the key. 2 confirms, 3 and 1 move its
      // selection, and 4 keeps the key for the next tick.
      byte action= game.dialog.handleSelectKey(1, key);
      if (action != -1){
         if( action == 2 ){  // 确认
            ScrollMenu subMenu1= (ScrollMenu) this.display.get(1);
            TabBar subTab1= (TabBar) this.display.get(0);
            QuantityPicker spinner=(QuantityPicker) this.display.get(4);
            boolean hasSpace = false;
            int numToBuy = spinner.selected;
            // Room is checked locally against bag limit bagSize before anything is sent. The last
            // argument marks the direct-buy tab.
            hasSpace= InventoryScreen.hasRoom(this.player.bagItems, UiBuilder.parseIntSafe(items[subMenu1.selected * 8]), spinner.selected, this.player.bagSize, subTab1.selected == 1);          
            // Item details are fetched with 329 first when not cached. Then 0x33 (51) sends
            // "id|count", whose reply is handled under case 51.
            if (hasSpace) {
               //购买时加载物品信息
               if( !game.mainScreen.hasItemInfo(items[subMenu1.selected * 8]) ){
                  spinner.enabled= false;
                  game.sendString(329, items[subMenu1.selected * 8]);
                  needReloadItemResult= false;
               }
               game.sendString((byte) 0x33, items[subMenu1.selected * 8] + "|" + numToBuy);
            } else {
               game.dialog.resetSelection(0);
               game.dialog.showMessage("\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3", true);
            }
            // Called after both branches, including the bag-full message.
            game.dialog.showConnecting();

         }else if( action == 3 ){ // 向左
            game.dialog.resetSelection(0);
         }else if( action == 1 ){   // 向右
            game.dialog.resetSelection(1);
         }            
         if( action != 4 ) resetKey();
         return;
      }
      game.dialog.handleKeyPress(key);

      TabBar mainTab=(TabBar) this.display.get(0);
      ScrollMenu subMenu1= (ScrollMenu) this.display.get(1);
      ScrollMenu subMenu2= (ScrollMenu) this.display.get(3);
      QuantityPicker spinner=(QuantityPicker) this.display.get(4);

      if( !game.isSelectKey(key) ){
                
         // Left and right switch tabs only while the quantity picker is closed.
         if( game.isLeftKey(key) || game.isRightKey(key) ) {// 向左向右
            if( !spinner.enabled ){
               setCursor( game.isLeftKey(key)? -1:1 );
            }
         }else if( key == -7){// 取消键
            // Key code -7 is handled as cancel. With no submenu or picker open it leaves the shop,
            // back to battle when the previous state code was 109 and to the city otherwise; else
            // it closes them and refocuses the table.
            if( !subMenu2.enabled && !spinner.enabled ){
               if( game.prevStateCode == 109 ){
                  game.fightScreen.restartBattle();
               }else{
                  game.cityScene.returnToCity();
               }
            }else{
               subMenu2.enabled= false;
               spinner.enabled= false;
               this.display.select(1);
            }
         }

      }else{

         if( !canSelect1 ){
            resetKey();
            return;
         }
         
         // 确认键
         if (subMenu2.enabled) {
            if (subMenu2.selected == 0) { // 物品信息
               
               subMenu2.enabled = false;               
               if( game.mainScreen.hasItemInfo(items[subMenu1.selected * 8]) ){
                  // The "system" prefix is six characters, matching the header that a 329 reply
                  // carries, so showItemInfo reads field 6 from the same layout.
                  String info = "system" + game.mainScreen.getItemRecord(UiBuilder.parseIntSafe(items[subMenu1.selected * 8]));
                  String[] parts = UiBuilder.splitString(info, '|');
                  game.inventoryScreen.showItemInfo(0, info, UiBuilder.parseIntSafe(parts[6]));
               }else{
                  game.sendString(329, items[subMenu1.selected * 8]);
                  needReloadItemResult= true;
                  game.dialog.showConnecting();
               }
            } else if (subMenu2.selected == 1) {// 选中购买
               // Tab 1 buys one at once; other tabs open the quantity picker first.
               if( mainTab.selected == 1 ){
                  //直接购买
                  spinner.selected= 1;
                  confirmPurchase();
               }else{
                  subMenu2.enabled = false;
                  spinner.enabled = true;
                  this.display.select(4);// 使spinner表格可用
               }
            }
         }else{
            
            if( spinner.enabled ){
               confirmPurchase();
            }else{  // 菜单里选中跳到子菜单
               // With no submenu or picker open, the select key goes to the dialog's toggleCheck
               // for widget 3.
               game.dialog.toggleCheck(3);
            }            
         }         
         resetKey();
      }
      // The key is kept only when the focused widget reports type 10.
      clearKeyIf(this.display.current().getType() != 10);
   }

   // 设置主表格中的焦点
   private void setCursor( int dir ) {
      AnchoredWidget obj = this.display.get(0);
      // Type 9 is checked before the cast to TabBar. A tab change empties the table and count
      // arrays, and the list is fetched again once counter climbs back to 500.
      if ( obj.getType() == 9) {
         TabBar subTab1= (TabBar) obj;        
         subTab1.moveSelection( dir );
         counter = 0;
         this.canSelect1 = false;
         ScrollMenu subMenu1=  (ScrollMenu) this.display.get(1);      
         subMenu1.clear();
         currentStock= null;
         currentCount= null;
      }
   }

}
