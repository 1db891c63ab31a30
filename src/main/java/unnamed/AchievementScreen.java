/*
 * Shows a three-tab achievements screen (overview, achievement pages, titles) and keeps it in step
 * with the server. When the screen is entered, onShow calls showMenu once. showMenu rebuilds the
 * widget list, shows the connecting indicator and sends the request for the current tab.
 * handlePacket turns each reply into the summary, detail or titles arrays, and paintContent draws
 * whichever tab is active from those arrays. Each frame, update passes the key to handleKeys and
 * then clears it. Changing tab or page calls refresh, which goes back through showMenu and starts
 * a new request.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class AchievementScreen extends BaseScreen {

   /**
    * Active tab: 0 is the overview, 1 the achievement pages and 2 the titles list. handleKeys
    * wraps it at both ends, and it survives rebuilds because showMenu reads it.
    */
   private byte tab = 0;
   private boolean canvasInputVisible;
   private String canvasInputMessage;
   public boolean loadingPending;
   /**
    * Fields split from the summary reply. paintContent shows [2] as the score, [1]/[0] as the
    * achievement count and [4]/[3] as the title count. Tab 1 also parses [1] as its page limit, so
    * it must hold a number first: the starting empty strings would make parseInt throw.
    */
   public String[] summary = new String[5];
   /**
    * [0] to [2] are shown as labelled lines on tab 1, and [3] is the condition text that
    * paintContent wraps into several lines.
    */
   public String[] detail = new String[4];
   /**
    * Raw split of the titles reply, alternating id and name.
    */
   public String[] titles;
   public int page = 0;
   /**
    * Counts 0 to 11 and indexes arrowOffsets by arrowFrame / 2, so each offset lasts two paints
    * and the page arrows bob 0, 1, 2, 3, 2, 1 pixels.
    */
   public int arrowFrame = 0;
   public int[] arrowOffsets;

   public AchievementScreen(GameCanvas game) {
      this.arrowOffsets = new int[]{0, 1, 2, 3, 2, 1};
      int[] colors = new int[]{8202246, 11757853, 15963186, 16166734, 16504453};
      this.game = game;
      this.display = game.assets;

      for(int i = 0; i < this.summary.length; ++i) {
         this.summary[i] = "";
      }

      for(int i = 0; i < this.detail.length; ++i) {
         this.detail[i] = "";
      }

   }

   /**
    * -100 stands for "no key". update calls this after each pass, so one press is handled only
    * once.
    */
   public final void resetKey() {
      this.key = -100;
   }

   public final void setKey(int key) {
      this.key = key;
   }

   /**
    * The body is decoded as UTF-8, its first six characters are skipped and the rest goes to the
    * matching setter. Any exception, including a body shorter than six characters, is printed and
    * swallowed, and the arrays keep their old contents.
    */
   public final void handlePacket(Packet packet) {
      try {
         String body = new String(packet.body, "UTF-8");
         switch(packet.type) {
         case 67:
            this.setDetail(body.substring(6));
            this.game.dialog.resetSelection(0);
            return;
         case 69:
            this.setTitles(body.substring(6));
            this.game.dialog.resetSelection(1);
            break;
         case 70:
            this.setSummary(body.substring(6));
            this.game.dialog.resetSelection(0);
            return;
         default:
            break;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Display slot 1 must already be a ScrollMenu, and showMenu only adds one on tab 2. With an odd
    * entry count the trailing id is left out, because the array length is halved by integer
    * division.
    */
   public final void setTitles(String text) {
      this.titles = UiBuilder.splitString(text, '|');
      ScrollMenu menu = (ScrollMenu)this.display.get(1);
      // entries come as id|name pairs; the menu only shows the names
      String[] names = new String[this.titles.length / 2];

      for(int i = 0; i < names.length; ++i) {
         names[i] = this.titles[2 * i + 1];
      }

      menu.setItems(names);
   }

   /**
    * An empty reply keeps the previous detail, so the page goes on showing the last values.
    */
   public final void setDetail(String text) {
      if(text.length() > 0) {
         this.detail = UiBuilder.splitString(text, '|');
      }
   }

   public final void setSummary(String text) {
      this.summary = UiBuilder.splitString(text, '|');
   }

   /**
    * Draws only in state 137; any other state leaves the canvas untouched.
    */
   public final void paint(Graphics g) {
      switch(this.game.stateCode) {
      case 137:
         this.paintContent(g);
         break;
      default:
         break;
      }
   }

   public final void paintContent(Graphics g) {
      this.game.dialog.drawBackground(g, false);
      GameUtils.drawFrame(g, 10, 33, 220, 247, AnchoredWidget.borderColors, true, true);
      switch(this.tab) {
      case 0:
         GameUtils.drawPanel(g, 27, 155, 185, 97);
         this.game.dialog.drawLevelIndicators(g, -1, 1, false);
         g.drawImage(this.game.dialog.selectorImages[1], GameConfig.screenWidth >> 1, 54, 17);
         g.drawImage(this.game.dialog.selectorImages[1], GameConfig.screenWidth >> 1, 80, 17);
         g.drawImage(this.game.dialog.selectorImages[1], GameConfig.screenWidth >> 1, 106, 17);
         g.setColor(5439481);
         g.drawString("成就总积分：" + this.summary[2], 28, 58, 20);
         g.drawString("达成成就数：" + this.summary[1] + "/" + this.summary[0], 28, 84, 20);
         g.drawString("获得称号数：" + this.summary[4] + "/" + this.summary[3], 28, 110, 20);
         g.setColor(16777215);
         g.drawString("通过个人努力能够达成", 45, 170, 0);
         g.drawString("一些特别的目标，并从", 45, 195, 0);
         g.drawString("其中获得特殊的称号", 45, 220, 0);
         break;
      case 1:
         this.game.dialog.drawLevelIndicators(g, -1, 1, false);
         g.drawImage(this.game.dialog.selectorImages[1], GameConfig.screenWidth >> 1, 54, 17);
         g.drawImage(this.game.dialog.selectorImages[1], GameConfig.screenWidth >> 1, 80, 17);
         g.drawImage(this.game.dialog.selectorImages[1], GameConfig.screenWidth >> 1, 106, 17);
         g.drawImage(this.game.dialog.selectorImages[1], GameConfig.screenWidth >> 1, 132, 17);
         GameUtils.drawPanel(g, 19, 158, 202, 104);
         g.setColor(5439481);
         g.drawString("达成成就：" + this.detail[0], 28, 58, 20);
         g.drawString("获得称号：" + this.detail[1], 28, 84, 20);
         g.drawString("成就积分：" + this.detail[2], 28, 110, 20);
         g.drawString("达成条件：", 28, 136, 20);
         // The condition text is wrapped at 195 pixels, and each line is drawn 20 pixels below the
         // one before it, starting at y 164.
         String[] lines = UiBuilder.wrapText(this.detail[3], 195, false, 0);
         g.setColor(16777215);

         for(int i = 0; i < lines.length; ++i) {
            g.drawString(lines[i], 28, 164 + i * 20, 0);
         }

         g.setColor(16777215);
         // Anchor 33 is bottom-centre, so the page counter sits on the bottom edge of the screen.
         g.drawString("第" + (this.page + 1) + "/" + this.summary[1] + "页", GameConfig.screenWidth >> 1, GameConfig.screenHeight, 33);
         if(this.page + 1 != 1 || this.page + 1 != Integer.parseInt(this.summary[1])) {
            ++this.arrowFrame;
            if(this.arrowFrame > this.arrowOffsets.length * 2 - 1) {
               this.arrowFrame = 0;
            }
         }

         // The up arrow appears only after the first page. The down arrow appears while page + 1
         // is below summary[1]. The two arrows move in opposite directions with the same offset.
         if(this.page + 1 != 1) {
            g.drawImage(this.game.dialog.sliderImages[2], GameConfig.screenWidth >> 1, 37 + this.arrowOffsets[this.arrowFrame / 2], 17);
         }

         if(this.page + 1 < Integer.parseInt(this.summary[1])) {
            g.drawImage(this.game.dialog.sliderImages[3], GameConfig.screenWidth >> 1, 245 + (3 + this.game.dialog.sliderImages[2].getHeight()) * 2 - this.arrowOffsets[this.arrowFrame / 2], 33);
         }
         break;
      case 2:
         this.game.dialog.drawLevelIndicators(g, -1, 1, false);
         g.setColor(16504196);
         break;
      default:
         break;
      }

      // Widgets are drawn after the tab content so the tab bar and the list stay on top.
      this.display.drawAll(g);
      if(this.canvasInputVisible) {
         this.game.dialog.showMessage(this.canvasInputMessage, true);
         this.canvasInputVisible = false;
      }

   }

   /**
    * The stateChanged guard makes showMenu run once per entry into state 137. update ignores keys
    * until this has happened.
    */
   public final void onShow() {
      if(this.game.currentScreen == this && !this.game.stateChanged) {
         this.game.stateChanged = true;
         switch(this.game.stateCode) {
         case 137:
            this.showMenu();
            break;
         default:
            break;
         }
      }
   }

   public final void showMenu() {
      // Clearing and re-adding keeps the tab bar at index 0 and the titles list at index 1, the
      // slots that handleKeys and setTitles read.
      this.display.clear();
      this.loadingPending = true;
      String[] tabNames = new String[]{"总览", "成就", "称号"};
      TabBar tabBar;
      (tabBar = this.game.dialog.newTabBar(tabNames, 17, 10, 0)).selected = this.tab;
      tabBar.badgeHeight = 0;
      this.display.add(tabBar);
      this.display.select(0);
      if(this.tab == 2) {
         ScrollMenu menu;
         (menu = this.game.dialog.newOptionList(this.titles, "", GameConfig.screenWidth >> 1, 37, 17, false)).setVisibleRows(8);
         this.display.add(menu);
         this.display.select(1);
      }

      // loadingPending was set true just above, so every rebuild shows the connecting indicator
      // before its request goes out.
      if(this.loadingPending) {
         this.game.dialog.showConnecting();
         this.loadingPending = false;
      }

      // Request codes match the packet types handled in handlePacket: 70 is the summary, 67 one
      // achievement page, 69 a titles page.
      switch(this.tab) {
      case 0:
         this.game.sendString(70, "");
         return;
      case 1:
         this.game.sendInt(67, this.page);
         return;
      case 2:
         this.game.sendInt(69, this.page);
         break;
      default:
         break;
      }

   }

   /**
    * Keys are ignored until onShow has set stateChanged, and the key is cleared after every pass
    * even when no branch used it.
    */
   public final void update() {
      if(!this.game.stateChanged) {
         return;
      }

      switch(this.game.stateCode) {
      case 137:
         this.handleKeys();
         break;
      default:
         break;
      }

      this.resetKey();
   }

   public final void refresh(int tab) {
      this.loadingPending = true;
      this.showMenu();
   }

   public final void handleKeys() {
      if(this.display.hasHero) {
         // While hasHero is set, the current element is taken to be an OptionPopup. Kinds other
         // than 3 are closed by the select or right soft key, and focus goes back to the tab bar.
         if(((OptionPopup)this.display.current()).kind != 3 && (this.game.isSelectKey(this.key) || this.game.isRightSoftKey(this.key))) {
            this.display.removeAt(this.display.selectedIndex);
            this.display.select(0);
            return;
         }
      } else {
         TabBar tabBar = (TabBar)this.display.get(0);
         if(this.game.isLeftKey(this.key) || this.game.isRightKey(this.key)) {
            tabBar.moveSelection(this.game.isLeftKey(this.key) ? -1 : 1);
            // Cycles through the tabs: left from 0 goes to 2, right from 2 goes to 0, and other
            // steps move by one.
            this.tab = (byte)(this.game.isLeftKey(this.key) ? (this.tab == 0 ? 2 : this.tab - 1) : (this.tab == 2 ? 0 : this.tab + 1));
            // A new tab always starts on its first page.
            this.page = 0;
            this.refresh(this.tab);
            return;
         }

         if(this.game.isUpKey(this.key)) {
            if(this.tab == 1) {
               if(this.page != 0) {
                  --this.page;
                  this.refresh(this.tab);
                  return;
               }
            } else if(this.tab == 2) {
               ((ScrollMenu)this.display.get(1)).moveSelection(-1);
               return;
            }
         } else if(this.game.isDownKey(this.key)) {
            if(this.tab == 1) {
               // Paging stops at the count in summary[1], which must already parse as a number.
               if(this.page + 1 < Integer.parseInt(this.summary[1])) {
                  ++this.page;
                  this.refresh(this.tab);
                  return;
               }
            } else if(this.tab == 2) {
               ((ScrollMenu)this.display.get(1)).moveSelection(1);
               return;
            }
         } else if(this.game.isLeftSoftKey(this.key)) {
            // Resetting to the overview means the next visit opens on tab 0.
            this.tab = 0;
            this.game.cityScene.returnToCity();
         }
      }

   }
}
