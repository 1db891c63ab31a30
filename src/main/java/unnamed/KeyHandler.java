/*
 * Shows the in-game notices and the yes/no prompts that server packets ask for, and turns the
 * player's key choices into replies sent back through the game. handlePacket decodes each packet
 * body as UTF-8 text and, by packet type, updates the shared PlayerData, team, guild and PK state,
 * forwards the packet to the city, fight or chat screens, queues a scrolling message, or opens a
 * popup. When it opens a prompt it records the packet type in replyType and sets waitingReply.
 * update then routes key input to the handler for that type until the prompt is answered. Messages
 * wait in a FIFO queue, and paint shows them one at a time through a single Marquee.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class KeyHandler extends BaseScreen {

   /**
    * Holds the popups on screen. showDialog keeps at most one of them active by removing the
    * current one before adding a new one.
    */
   private WidgetList widgets;
   /**
    * Static, so every instance shares it. tick lowers it by GameConfig.cellSize each frame until
    * it reaches zero or below, and the next tick sets it to exactly 0.
    */
   public static int cooldown = 0;
   
   /**
    * While true, update sends each frame's key to the reply handler chosen by replyType. That
    * handler, or the default branch, clears the flag once an answer is read.
    */
   public boolean waitingReply = false;
   /**
    * The packet type of the open prompt, which picks its input handler in update. 0 and any type
    * without its own case go to the default branch, which only closes the popup.
    */
   private int replyType = 0;

   /**
    * The other player's name taken from a challenge, party or trade request. handleChallengeInput
    * and handlePartyInput send it back with the answer.
    */
   private String pendingName = "";
   /**
    * Filled by packet 168. handleGuildInput sends inviterId back with a one-digit answer. Packet
    * 169 with "11" later copies inviterName into the player's guildName.
    */
   private String inviterName = "";
   private String inviterId = "";
   private Marquee marquee;
   /**
    * A FIFO of Message entries. drawMessages moves the head into the marquee only after the
    * previous text has finished.
    */
   private Vector messages;
   private PlayerData player;
   public boolean inFight = false;
   /**
    * Kept from packet 355 until handleAssistInput uses them to fill the city scene's current quest
    * and to send packet 342.
    */
   private int helperId = 0;
   private String taskName = "";
   /**
    * Each of these tip flags makes its show method queue the tip at most once for the life of this
    * handler.
    */
   private boolean shownBloodTip = false;
   private boolean shownChatTip = false;
   private boolean shownBagTip = false;
   private boolean shownMailTip = false;
   public boolean shownMapTip = false;
   private boolean shownTaskTip = false;
   /**
    * Checked by showWelcomeIfPending, which clears it so that the welcome popup opens only once
    * per setting.
    */
   public boolean showWelcome = false;

   /**
    * Keeps a reference to mainScreen.player, not a copy, so game.mainScreen must already exist.
    * Writes through this.player and through game.mainScreen.player change the same object.
    */
   public KeyHandler(GameCanvas game) {
		this.game = game;
		this.player = this.game.mainScreen.player;
		this.widgets = new WidgetList();
		this.marquee = new Marquee("");
		// Left-top anchored, so the box starts at x 5 (the default centre anchor put half of it
		// off the left edge).
		this.marquee.setAnchor(20);
		this.marquee.setPosition(5, 8);
		this.marquee.colors[0] = 0;
		this.marquee.setBoxWidth(GameConfig.screenWidth - 12);
		// Starting speed only. drawMessages replaces scrollSpeed with each message's duration
		// before it shows that message.
		this.marquee.scrollSpeed = 12;
		this.marquee.setRepeatCount(20);
		this.marquee.showBackground = true;
		this.messages = new Vector();
   }

   public final void showWelcomeIfPending() {
      if(this.showWelcome) {
         this.showWelcome = false;
         // Kind 0 gives a confirm-only popup. It is placed at half the screen width and y 50, with
         // anchor 17, which is HCENTER|TOP in MIDP Graphics terms, so the box is centred
         // horizontally.
         OptionPopup popup;
         (popup = this.game.dialog.newDialog("    欢迎来到三国猛将ONLINE的世界，在这里您将体验到顶级动作网游的爽快感，宏大的历史背景，丰富的任务玩法，众多的武器装备。当您看到屏幕右上角有闪烁的信封，代表您有新的信件，请按右软键前往“信箱”进行查看。", 0, GameConfig.screenWidth >> 1, 50, 17)).confirmIcon = this.game.dialog.iconImage;
         this.widgets.add(popup);
         // Answered as a plain notice, not by the handler of the last prompt.
         this.replyType = 0;
         this.waitingReply = true;
      }
   }

   /**
    * Like the other one-shot tips, this queues the text with duration 3 only on its first call.
    * Later calls do nothing until a new handler is created.
    */
   public final void showBagFullTip() {
      if(!this.shownBagTip) {
         this.shownBagTip = true;
         this.enqueueMessageWithDuration("背包已满,无法拿到任务物品,可在银行官员处扩充背包容量", 3);
      }
   }

   public final void showChatTip() {
      if(!this.shownChatTip) {
         this.shownChatTip = true;
         this.enqueueMessageWithDuration("可以在城市或战场中按快捷键\'3\'进入聊天界面", 3);
      }
   }

   public final void showBloodTip() {
      if(!this.shownBloodTip) {
         this.shownBloodTip = true;
         this.enqueueMessageWithDuration("血量过低时，可从城市中的道具商人买到血瓶，并用快捷键\'7\'加血", 3);
      }
   }

   /**
    * Scans the id/text pairs in order and queues the text of the first pair whose id equals the
    * argument. An id that is not in the table, such as 600, queues nothing.
    */
   public final void showTaskHint(int id) {
      // pairs of hint id and hint text
      String[] hints = new String[]{"604", "从背包里可以对物品进行拍卖；在人物菜单的拍卖行里可以进行购买", "605", "从人物菜单里可以进入信箱界面，进而收发邮件", "606", "从主菜单的成就界面可以查看已有的成就", "607", "从主菜单可以进入留言板界面查看官方公告和发表、回复留言", "608", "在目标玩家的身边点击5键，就可以选择并进入偷袭", "609", "在银行官员处可以存取物品，升级背包和银行空间", "610", "在医师处可以进行医疗", "611", "在活动发布者处可以查看排行榜", "612", "点击1键或从背包中使用药品", "613", "点击9键，或从主菜单打开任务列表，重新进行任务", "614", "在公会官员处就可以创建公会了", "340", "通过查询，您可以方便地添加好友和组队了"};

      for(int i = 0; i < hints.length; i += 2) {
         int hintId;
         // The ids are stored as strings and parsed on each pass, so every call of this method
         // parses them again.
         if((hintId = UiBuilder.parseIntSafe(hints[i])) == id) {
            this.enqueueMessageWithDuration(hints[i + 1], 3);
            return;
         }
      }

   }

   public final void showRoadOpened() {
      this.enqueueMessageWithDuration("道路已开启", 3);
   }

   /**
    * Only a positive count triggers the tip, and only once. A count of 0 leaves shownMailTip
    * false, so a later positive count can still show it.
    */
   public final void showMailCount(int count) {
      if(count > 0 && !this.shownMailTip) {
         this.shownMailTip = true;
         this.enqueueMessageWithDuration(new StringBuffer("\u90ae\u7bb1\u4e2d\u6709 ").append(count).append(" \u5c01\u672a\u8bfb\u4fe1\u4ef6").toString(), 3);
      }
   }

   /**
    * Each entry pairs a level with the extra text for that level. The method first builds the base
    * congratulation for any level and then appends the matching extra text, if there is one.
    */
   public final void showLevelUp(int newLevel) {
      // pairs of level and the extra text shown when reaching it
      String[] levelTips = new String[]{"2", "\u5347\u7ea7\u597d\u5904\u591a\u591a\uff01", "5",
            "\u5df2\u5f00\u542f\u526f\u672c\u6a21\u5f0f\uff0c\u53ef\u4ee5\u53bb\u5c0f\u6751\u6751\u957f\u5904\u4e86\u89e3\u8be6\u7ec6\u60c5\u51b5\uff01",
            "6",
            "\u7531\u4e8e\u6e38\u620f\u6027\u56e0\u7d20\uff0c\u6b64\u540e\u6b7b\u4ea1\u4f1a\u53d7\u5230\u4e00\u5b9a\u7684\u60e9\u7f5a\u3002",
            "7",
            "\u5df2\u5f00\u542f\u65b0\u7684\u526f\u672c\uff0c\u53ef\u4ee5\u53bb\u8365\u9633\u6821\u573a\u5b98\u5458\u5904\u4e86\u89e3\u8be6\u7ec6\u60c5\u51b5",
            "9", "\u53ef\u4ee5\u53bb\u5b9b\u57ce\u6821\u573a\u5b98\u5458\u5904\u63a5\u526f\u672c\uff01", "10",
            "\u6218\u573a\u5df2\u5f00\u542f\uff0c\u53ef\u4ee5\u53bb\u6d1b\u9633\u6311\u6218\u63a5\u7b2c\u4e00\u4e2a\u6218\u573a\u4efb\u52a1\uff0c\u80dc\u5229\u540e\u53ef\u4ee5\u83b7\u5f97\u9ad8\u7b49\u7ea7\u88c5\u5907\uff01",
            "11", "\u6d1b\u9633\u6821\u573a\u5b98\u5458\u5904\u6709\u9002\u5408\u60a8\u7684\u526f\u672c!", "13",
            "\u6d1b\u9633\u6821\u573a\u5b98\u5458\u5904\u6709\u65b0\u7684\u526f\u672c\u51fa\u6765\uff0c\u5feb\u53bb\u770b\u770b\u5427!",
            "15",
            "\u9648\u7559\u6709\u9002\u540815\u7ea7\u73a9\u5bb6\u7684\u9ad8\u7aef\u6218\u573a\uff0c\u4e5f\u670915\u7ea7\u7684\u526f\u672c\u3002",
            "17", "\u60a8\u53ef\u4ee5\u63a5\u8365\u9633\u7684\u65b017\u7ea7\u526f\u672c\u4e86\u3002", "19",
            "\u6d1b\u9633\u6709\u65b019\u7ea7\u526f\u672c\u4efb\u52a1\u51fa\u73b0\uff0c\u5feb\u53bb\u5427\uff01",
            "20",
            "20\u7ea7\u662f\u4e00\u4e2a\u65b0\u7684\u9636\u6bb5\uff0c\u6b64\u65f6\u6fee\u9633\u6709\u9ad8\u7aef\u6218\u573a\u9002\u5408\u60a8\uff01",
            "21",
            "\u6fee\u9633\u6821\u573a\u5b98\u5458\u5904\u6709\u65b0\u526f\u672c\uff0c\u4e0d\u8981\u9519\u8fc7\uff01",
            "23", "\u5c0f\u6c9b\u6709\u9002\u540823\u7ea7\u73a9\u5bb6\u7684\u526f\u672c\u51fa\u73b0\u3002", "25",
            "\u5efa\u8bae\u518d\u53bb\u5c0f\u6c9b\u6821\u573a\u5b98\u5458\u5904\u770b\u770b\uff0c\u6709\u65b025\u7ea7\u6218\u573a\u53ca\u65b025\u7ea7\u526f\u672c\u3002",
            "27", "\u5feb\u53bb\u5f90\u5dde\u5427\uff0c\u670927\u7ea7\u526f\u672c\u4e86!", "29",
            "\u65b0\u91ce\u6821\u573a\u5b98\u5458\u670929\u7ea7\u526f\u672c\uff01", "30",
            "\u6b64\u65f6\u53c8\u662f\u4e00\u4e2a\u65b0\u7684\u9636\u6bb5\uff0c\u5feb\u53bb\u65b0\u91ce\u63a5\u9ad8\u7aef\u6218\u573a\u5427\uff01"};
      // For newLevel 3, which has no table entry, the loop finds nothing and only this base string
      // is queued. For 5 the text paired with "5" is appended.
      String message = new StringBuffer("恭喜您升到").append(newLevel).append("级!").toString();

      // break keeps it to a single appended text, even if a level appeared twice in the table.
      for(int i = 0; i < levelTips.length; i += 2) {
         if(newLevel == UiBuilder.parseIntSafe(levelTips[i])) {
            message = new StringBuffer(String.valueOf(message)).append(levelTips[i + 1]).toString();
            break;
         }
      }

      this.enqueueMessageWithDuration(message, 3);
   }

   public final void showMapTip() {
      if(!this.shownMapTip) {
         this.shownMapTip = true;
         this.enqueueMessageWithDuration("在野外中按\'0\'键查看小地图", 3);
      }
   }

   /**
    * Shows one of two texts on its first call only. A positive pendingCount puts the count into a
    * prompt to press '9'. Zero or a negative count gives the fallback text instead.
    */
   public final void showTaskLogTip(int pendingCount) {
      if(!this.shownTaskTip) {
         this.shownTaskTip = true;
         if(pendingCount > 0) {
            this.enqueueMessageWithDuration(new StringBuffer("\u4efb\u52a1\u65e5\u5fd7\u8fd8\u6709 ").append(pendingCount).append(" \u4e2a\u4efb\u52a1,\u8bf7\u6309\'9\'\u952e\u67e5\u770b").toString(), 3);
         } else {
            this.enqueueMessageWithDuration("无任务可接时,可以去野外练级或者组队做任务", 3);
         }
      }
   }

   // Dispatches a server packet by its type.
   public final void handlePacket(Packet packet) {
      // Every exception, whether from a short body, a missing field or a non-numeric
      // Integer.parseInt, is caught and printed. Handling of that packet stops where it failed,
      // and any changes made before that point stay.
      try {
         // Most cases skip the first 6 characters of the text as a fixed prefix. Case 168 instead
         // reads those 6 characters as the inviter's id.
         String text = new String(packet.body, "UTF-8");
         String[] parts;
         PlayerCharacter opponent;
         DragSprite member;
         int[] values;
         switch(packet.type) {
         // Someone went offline: parts[4] is their tag. If it is this player's own tag, the game
         // disconnects. Otherwise the first ally sprite with that caption is removed from the city
         // map and from the battle, whichever of the two exist.
         case 8:
            if((parts = UiBuilder.splitString(text.substring(6), '|')).length > 3) {
               if(this.player.playerTag.equals(parts[4])) {
                  this.game.disconnect();
                  return;
               }

               GameUtils.logMessage(new StringBuffer(String.valueOf(parts[4])).append("\u4e0b\u7ebf").toString());
               if(this.game.cityScene != null) {
                  for(int i = 0; i < this.game.cityScene.cityMap.allies.size(); ++i) {
                     if(((DragSprite)this.game.cityScene.cityMap.allies.elementAt(i)).caption.equals(parts[4])) {
                        this.game.cityScene.cityMap.allies.removeElementAt(i);
                        break;
                     }
                  }
               }

               if(this.game.fightScreen != null) {
                  for(int i = 0; i < this.game.fightScreen.battle.allies.size(); ++i) {
                     if(((DragSprite)this.game.fightScreen.battle.allies.elementAt(i)).caption.equals(parts[4])) {
                        this.game.fightScreen.battle.allies.removeElementAt(i);
                        break;
                     }
                  }
               }
            }
            break;
         case 17:
            this.enqueueMessage(text.substring(6));
            return;
         // Routed by inFight, not by which screens exist: fight packets are dropped in state 109
         // and city packets in state 100.
         case 24:
            if(this.inFight) {
               if(this.game.fightScreen != null && this.game.stateCode != 109) {
                  this.game.fightScreen.handlePacket(packet);
               }
            } else if(this.game.cityScene != null && this.game.stateCode != 100) {
               this.game.cityScene.handlePacket(packet);
            }
            break;
         // Entries are separated by ';' and fields by '|'. Field 1 of entry 0 becomes the new
         // level.
         case 39:
            String[] entries = UiBuilder.splitString(text.substring(6), ';');
            values = UiBuilder.splitInts(entries[0], '|');
            int oldLevel = this.player.level;
            this.player.level = values[1];
            // Only a rise triggers packet 52 to the server and the level-up message. An equal or
            // lower level is stored without any notice.
            if(this.player.level > oldLevel) {
               this.game.sendInt(52, this.player.level);
               this.showLevelUp(this.player.level);
            }

            // Entry 0 carries the level. Every later entry adds its field 1 to energy and its
            // field 2 to exp, as increments rather than totals.
            for(int i = 1; i < entries.length; ++i) {
               String[] fields = UiBuilder.splitString(entries[i], '|');
               this.player.energy += UiBuilder.parseIntSafe(fields[1]);
               this.player.exp += UiBuilder.parseIntSafe(fields[2]);
            }
            break;
         // Applies the new level's stats: mana is set to 1000 and hp is refilled to the new
         // maximum. Packet 63 then reports that hp to the server.
         case 52:
            this.game.dialog.showMessage(new StringBuffer("\u4eba\u7269\u5347\u7ea7\u5230").append(this.player.level).append("\u7ea7").toString(), true);
            this.player.mana = 1000;
            // Fields by index: 0 max hp, 2 defense, 3 levelUpExp, 4 exp, with 4 clamped to
            // 0. Field 1 is not read.
            values = UiBuilder.splitInts(text.substring(6), '|');
            this.player.baseMaxHp = values[0];
            this.player.currentHp = this.player.baseMaxHp;
            this.game.sendInt(63, this.player.currentHp);
            this.player.baseDefense = values[2];
            this.player.exp = values[4];
            if(this.player.exp < 0) {
               this.player.exp = 0;
            }

            this.player.levelUpExp = values[3];
            // Places an effect two pixels below the player's anchor, with effect value 39, before
            // addUpgradeEntry is called.
            this.player.effectSlot[0] = this.player.anchorX;
            this.player.effectSlot[1] = this.player.anchorY + 2;
            this.player.effectSlot[2] = 39;
            this.player.addUpgradeEntry();
            GameUtils.logMessage(new StringBuffer("\u4eba\u7269\u5347\u7ea7 HP:").append(this.player.currentHp).append(" DP:").append(this.player.baseDefense).append(" EX:").append(this.player.exp).append("/").append(this.player.levelUpExp).toString());
            return;
         // Uses Integer.parseInt, so a non-numeric body throws, is caught, and leaves hp
         // unchanged.
         case 57:
            this.game.mainScreen.player.currentHp = Integer.parseInt(text.substring(6));
            return;
         case 66:
            parts = UiBuilder.splitString(text.substring(6), '|');
            this.enqueueMessage(new StringBuffer("\u83b7\u5f97\u6210\u5c31\uff1a").append(parts[1]).toString());
            return;
         // After a lost fight the server sends absolute energy and exp values. The message reports
         // how much was lost, for example old energy 500 and new 450 gives 50.
         case 71:
            values = UiBuilder.splitInts(text.substring(6), '|');
            int oldEnergy = this.player.energy;
            int oldExp = this.player.exp;
            this.player.energy = values[1];
            this.player.exp = values[2];
            this.enqueueMessageWithDuration(new StringBuffer("\u6218\u6597\u5931\u8d25,\u635f\u5931").append(oldEnergy - this.player.energy).append("\u548c").append(oldExp - this.player.exp).append("\u7ecf\u9a8c").toString(), 3);
            return;
         // Uses an 8-character prefix, not 6, to get the GM's name.
         case 114:
            this.game.cityScene.gmName = text.substring(8);
            this.game.cityScene.gmChatOpen = true;
            return;
         case 116:
            this.game.cityScene.gmChatOpen = false;
            return;
         // A body of only the 6-character prefix means the query found nobody, which opens a
         // notice. A longer body is a result passed to the social screen.
         case 144:
            this.game.dialog.resetSelection(0);
            if(text.length() > 6) {
               this.game.socialScreen.handleFriendQuery(text);
            } else {
               this.replyType = packet.type;
               this.showDialog("\u6b64\u4eba\u7269\u4e0d\u5b58\u5728\u6216\u5df2\u88ab\u5220\u9664", true);
               this.waitingReply = true;
            }
            break;
         // "21" compares only characters 6 and 7. The guild name starts at index 9, after a
         // one-character separator. The other codes compare the whole remainder.
         case 164:
            if(text.substring(6, 8).equals("21")) {
               this.game.mainScreen.player.guildName = text.substring(9);
               this.game.mainScreen.player.guildRank = 2;
            } else if(text.substring(6).equals("22")) {
               this.game.mainScreen.player.guildRank = 0;
            } else if(text.substring(6).equals("01")) {
               this.replyType = packet.type;
               this.showDialog("\u516c\u4f1a\u4eba\u6570\u5df2\u6ee1", true);
               this.waitingReply = true;
            } else if(text.substring(6).equals("03")) {
               this.replyType = packet.type;
               this.showDialog("\u6635\u79f0\u4e0d\u5b58\u5728", true);
               this.waitingReply = true;
            }
            break;
         // Clears guild membership. If the guild screen (state 9) is open, it resets that screen's
         // mode and returns to the city.
         case 166:
            this.game.mainScreen.player.guildName = "";
            this.game.mainScreen.player.guildRank = 0;
            if(this.game.state == 9) {
               this.game.guildScreen.mode = 0;
               this.game.cityScene.returnToCity();
            }
            break;
         // Accepted only by a player who has no guild rank and only for the '2' form. After
         // handleGuildInput answers, a later 169 "11" sets guildName to inviterName.
         case 168:
            if(this.game.mainScreen.player.guildRank == 0 && text.substring(6, 7).equals("2")) {
               // The player's action is reset with setAction(0) before the yes/no popup opens. The
               // names are shown with stripSuffix applied.
               this.inviterId = text.substring(0, 6);
               this.inviterName = text.substring(7);
               this.replyType = packet.type;
               this.player.setAction(0);
               this.showDialog(new StringBuffer(String.valueOf(GameUtils.stripSuffix(this.inviterId))).append("\u9080\u8bf7\u4f60\u52a0\u5165").append(GameUtils.stripSuffix(this.inviterName)).append("\u516c\u4f1a,\u662f\u5426\u52a0\u5165?").toString(), false);
               this.waitingReply = true;
               return;
            }
            break;
         // On "21" or "22" the selected entry is removed from the guild screen's list before the
         // notice is shown.
         case 169:
            if(text.substring(6).equals("21")) {
               if(this.game.guildScreen.display.hasHero) {
                  this.game.guildScreen.display.removeAt(this.game.guildScreen.display.selectedIndex);
               }

               this.replyType = packet.type;
               this.showDialog("\u5bf9\u65b9\u63a5\u53d7\u9080\u8bf7", true);
               this.waitingReply = true;
            } else if(text.substring(6).equals("22")) {
               if(this.game.guildScreen.display.hasHero) {
                  this.game.guildScreen.display.removeAt(this.game.guildScreen.display.selectedIndex);
               }

               this.replyType = packet.type;
               this.showDialog("\u5bf9\u65b9\u62d2\u7edd\u5165\u4f1a", true);
               this.waitingReply = true;
            } else if(text.substring(6).equals("01")) {
               this.replyType = packet.type;
               this.showDialog("\u516c\u4f1a\u4e0d\u5b58\u5728", true);
               this.waitingReply = true;
            } else if(text.substring(6).equals("02")) {
               this.replyType = packet.type;
               this.showDialog("\u516c\u4f1a\u4eba\u6570\u5df2\u6ee1", true);
               this.waitingReply = true;
            } else if(text.substring(6).equals("11")) {
               this.game.mainScreen.player.guildName = this.inviterName;
               this.game.mainScreen.player.guildRank = 2;
            }
            break;
         // Codes "21" and "22" set the guild rank to 3 or 2. Case 177 below sets it to 4 or 2 by
         // the same pattern.
         case 170:
            if(text.substring(6).equals("21")) {
               this.game.mainScreen.player.guildRank = 3;
            } else if(text.substring(6).equals("22")) {
               this.game.mainScreen.player.guildRank = 2;
            } else if(text.substring(6).equals("01")) {
               this.replyType = packet.type;
               this.showDialog("\u5b98\u5458\u540d\u989d\u5df2\u6ee1", true);
               this.waitingReply = true;
            }
            break;
         // Only code "2" clears the guild. If the guild screen is showing, it also goes back to
         // mode 0 and page 1.
         case 176:
            if(text.substring(6).equals("2")) {
               this.game.mainScreen.player.guildName = "";
               this.game.mainScreen.player.guildRank = 0;
               if(this.game.state == 9) {
                  this.game.guildScreen.mode = 0;
                  this.game.guildScreen.page = 1;
                  this.game.cityScene.returnToCity();
               }
            }
            break;
         case 177:
            if(text.substring(6).equals("2")) {
               this.game.mainScreen.player.guildRank = 4;
            } else if(text.substring(6).equals("1")) {
               this.game.mainScreen.player.guildRank = 2;
            }
            break;
         // 49 and 50 are the characters '1' and '2'. '1' only queues a notice. '2' is an incoming
         // challenge, which opens a yes/no prompt answered by handleChallengeInput.
         case 181:
            if(text.charAt(6) == 49) {
               this.enqueueMessage("\u53d1\u9001\u5bf9\u6218\u9080\u8bf7");
            } else if(text.charAt(6) == 50) {
               this.replyType = packet.type;
               // The challenger's name is kept with its suffix, so handleChallengeInput sends back
               // the exact name as received.
               this.pendingName = text.substring(7);
               this.player.setAction(0);
               this.showDialog(new StringBuffer(String.valueOf(GameUtils.stripSuffix(this.pendingName))).append("\u53d1\u8d77\u6311\u6218,\u662f\u5426\u5bf9\u6218?").toString(), false);
               this.waitingReply = true;
            }
            break;
         // "0|1" means the other side cannot fight. Any other body starts a PK: the side digit is
         // at index 6 and the opponent's '|'-separated fields start at index 8.
         case 182:
         case 183:
            if(text.substring(6).equals("0|1")) {
               this.replyType = packet.type;
               this.showDialog("\u5bf9\u65b9\u65e0\u6cd5PK", true);
               this.waitingReply = true;
            } else {
               // Closes the pending challenge popup, if one is active, and stops waiting for a
               // reply. Otherwise it clears every widget.
               if(this.widgets.hasHero) {
                  this.widgets.removeAt(this.widgets.selectedIndex);
                  this.waitingReply = false;
               } else {
                  this.widgets.clear();
               }

               // The opponent's fields used here are: 1 name, 2 level, 4 hp and max hp, 5, 8, 9
               // and 10 as bytes, 12 knockback, 11 move speed. Field 13 is the player's own match
               // hp.
               String side = text.substring(6, 7);
               String info = text.substring(8);
               opponent = new PlayerCharacter();
               parts = UiBuilder.splitString(info, '|');
               Integer.parseInt(parts[0]);
               opponent.name = GameUtils.stripSuffix(parts[1]);
               opponent.caption = opponent.name;
               opponent.level = Integer.parseInt(parts[2]);
               opponent.currentHp = Integer.parseInt(parts[4]);
               opponent.baseMaxHp = Integer.parseInt(parts[4]);
               opponent.mana = 0;
               opponent.kind2 = (byte)Integer.parseInt(parts[5]);
               opponent.variant = (byte)Integer.parseInt(parts[8]);
               opponent.snowGrade = (byte)Integer.parseInt(parts[9]);
               opponent.weaponLevel = (byte)Integer.parseInt(parts[10]);
               opponent.knockback = Integer.parseInt(parts[12]);
               opponent.moveSpeed = Integer.parseInt(parts[11]);
               // The PK screen is created on first use and then reused, while its fighters list is
               // replaced for each match.
               if(this.game.pkScreen == null) {
                  this.game.pkScreen = new PkBattleScreen(this.game);
               }

               // Side "1" puts the player on the left, "2" puts the opponent there. Any other
               // value leaves both leftSide flags as they were.
               if(side.equals("1")) {
                  opponent.leftSide = false;
                  this.game.mainScreen.player.leftSide = true;
               } else if(side.equals("2")) {
                  opponent.leftSide = true;
                  this.game.mainScreen.player.leftSide = false;
               }

               this.game.pkScreen.fighters = new Vector();
               this.game.mainScreen.player.mana = 0;
               // The player's current hp and maxHp are saved in savedHp and savedMaxHp before
               // field 13 replaces them with the match values.
               this.game.mainScreen.player.savedHp = this.game.mainScreen.player.currentHp;
               this.game.mainScreen.player.savedMaxHp = this.game.mainScreen.player.baseMaxHp;
               this.game.mainScreen.player.currentHp = Integer.parseInt(parts[13]);
               this.game.mainScreen.player.baseMaxHp = Integer.parseInt(parts[13]);
               // The order is fixed: the player is at index 0 and the opponent at index 1, so the
               // size logged below is always 2.
               this.game.pkScreen.fighters.addElement(this.game.mainScreen.player);
               this.game.pkScreen.fighters.addElement(opponent);
               GameUtils.logMessage(new StringBuffer("PK\u5f00\u59cb \u4eba\u6570:").append(this.game.pkScreen.fighters.size()).toString());
               // The state switch comes last, so an exception in any parse above leaves the state
               // unchanged.
               this.game.setStateCode(80);
            }
            break;
         // '2' is an incoming party invite. teamLeader is set to the inviter at once, before the
         // player answers. '1' confirms an invite this player sent. '0' followed by '1' or '2'
         // gives a failure notice.
         case 211:
            if(text.charAt(6) == 50) {
               this.player.setAction(0);
               this.pendingName = GameUtils.stripSuffix(text.substring(7));
               this.player.teamLeader = this.pendingName;
               this.showDialog(new StringBuffer(String.valueOf(this.pendingName)).append("\u9080\u8bf7\u4e0e\u4f60\u7ec4\u961f,\u7ec4\u961f\u8fdb\u884c\u4efb\u52a1\u53ef\u4ee5\u83b7\u5f97\u989d\u5916\u7ecf\u9a8c,\u662f\u5426\u7ec4\u961f?").toString(), false);
               this.waitingReply = true;
               this.replyType = packet.type;
            } else if(text.charAt(6) == 49) {
               this.player.teamLeader = this.player.name;
               this.enqueueMessage(new StringBuffer("\u5df2\u7ecf\u5411").append(GameUtils.stripSuffix(text.substring(7))).append("\u53d1\u9001\u9080\u8bf7").toString());
               GameUtils.logMessage(new StringBuffer(String.valueOf(GameUtils.stripSuffix(text.substring(7)))).append("\u5df2\u7ecf\u6536\u5230\u9080\u8bf7\u901a\u77e5").toString());
            } else if(text.charAt(6) == 48) {
               if(text.charAt(7) == 49) {
                  this.enqueueMessage("\u9080\u8bf7\u7684\u4eba\u4e0d\u518d\u7ebf");
               } else if(text.charAt(7) == 50) {
                  this.enqueueMessage("\u9080\u8bf7\u7684\u4eba\u6709\u961f");
               }
            }

            // Every team packet clears game.stateChanged while state 106 is active. drawMessages
            // shows nothing while that flag is false.
            if(this.game.stateCode == 106) {
               this.game.stateChanged = false;
            }
            break;
         case 212:
            if(text.charAt(6) == 49) {
               // Offset 8 skips the 6-character prefix, the result digit and one separator before
               // the member list.
               this.addMembers(text, 8);
            } else {
               this.enqueueMessage("\u65e0\u6cd5\u7ec4\u961f");
            }

            if(this.game.stateCode == 106) {
               this.game.stateChanged = false;
            }
            break;
         case 213:
            if(text.charAt(6) == 49) {
               this.enqueueMessage("\u5df2\u7ecf\u62d2\u7edd\u9080\u8bf7\u7ec4\u961f");
            } else {
               this.enqueueMessage(new StringBuffer(String.valueOf(GameUtils.stripSuffix(text.substring(6)))).append("\u62d2\u7edd\u9080\u8bf7").toString());
            }
            break;
         case 214:
            this.player.teamLeader = GameUtils.stripSuffix(text.substring(6));
            GameUtils.logMessage(new StringBuffer("\u65b0\u7684\u961f\u957f:").append(this.player.teamLeader).toString());
            if(this.game.stateCode == 106) {
               this.game.stateChanged = false;
            }
            break;
         // Another member left: the first member whose name matches is removed and a notice is
         // queued. If the name is this player's, the whole team state is cleared instead.
         case 215:
            String memberName;
            if(!(memberName = GameUtils.stripSuffix(text.substring(6))).equals(this.player.name)) {
               for(int i = 0; i < this.player.teamMembers.size(); ++i) {
                  member = (DragSprite)this.player.teamMembers.elementAt(i);
                  if(member.name.equals(memberName)) {
                     this.player.teamMembers.removeElementAt(i);
                     break;
                  }
               }

               this.enqueueMessage(new StringBuffer(String.valueOf(memberName)).append("\u5df2\u7ecf\u79bb\u5f00\u961f\u4f0d\u4e86").toString());
            } else {
               // Resets rankIndex, the member list and the leader together, the same as for a kick
               // or a disband.
               this.player.rankIndex = 0;
               this.player.teamMembers.removeAllElements();
               this.player.teamLeader = "";
               this.enqueueMessage("\u4f60\u5df2\u7ecf\u79bb\u5f00\u961f\u4f0d\u4e86");
            }

            if(this.game.stateCode == 106) {
               this.game.stateChanged = false;
            }

            if(this.game.fightScreen != null) {
               this.game.fightScreen.onTeamLeft(memberName);
            }
            break;
         case 216:
            if(!(memberName = GameUtils.stripSuffix(text.substring(6))).equals(this.player.name)) {
               for(int i = 0; i < this.player.teamMembers.size(); ++i) {
                  member = (DragSprite)this.player.teamMembers.elementAt(i);
                  if(member.name.equals(memberName)) {
                     this.player.teamMembers.removeElementAt(i);
                     break;
                  }
               }

               this.enqueueMessage(new StringBuffer(String.valueOf(memberName)).append("\u5df2\u7ecf\u88ab\u8e22\u51fa\u961f\u4f0d").toString());
            } else {
               this.player.rankIndex = 0;
               this.player.teamMembers.removeAllElements();
               this.player.teamLeader = "";
               this.enqueueMessage("\u4f60\u7ecf\u88ab\u8e22\u51fa\u961f\u4f0d");
            }

            // Unlike the other team cases, a kick while in state 106 also calls setStateCode with
            // the current code.
            if(this.game.stateCode == 106) {
               this.game.stateChanged = false;
               this.game.setStateCode(this.game.stateCode);
            }

            if(this.game.fightScreen != null) {
               this.game.fightScreen.onTeamLeft(memberName);
            }
            break;
         // A disband is passed to the fight screen as if the player had left, using the player's
         // own name.
         case 217:
            GameUtils.logMessage("\u961f\u4f0d\u5df2\u7ecf\u89e3\u6563");
            this.player.rankIndex = 0;
            this.player.teamLeader = "";
            this.player.teamMembers.removeAllElements();
            this.enqueueMessage("\u4f60\u7684\u961f\u4f0d\u5df2\u7ecf\u89e3\u6563\u4e86");
            if(this.game.stateCode == 106) {
               this.game.stateChanged = false;
            }

            if(this.game.fightScreen != null) {
               this.game.fightScreen.onTeamLeft(this.player.name);
            }
            break;
         // The same parsing as addMembers, except that every newly added member also gets a
         // "joined" notice.
         case 218:
            parts = UiBuilder.splitString(text.substring(6), '|');
            this.player.rankIndex = UiBuilder.parseIntSafe(parts[0]);
            GameUtils.logMessage(new StringBuffer("\u52a0\u5165\u961f\u4f0d:").append(this.player.rankIndex).toString());

            // each member takes 16 fields, starting with the user id
            for(int i = 1; i < parts.length; i += 16) {
               boolean found = false;
               // The list must hold 1 + 16·k parts. For example, two members give 33 parts and
               // blocks at i = 1 and i = 17. A short last block throws on parts[i + 15], and the
               // members added before it are kept.
               int hp = UiBuilder.parseIntSafe(parts[i + 1]);
               int maxHp = UiBuilder.parseIntSafe(parts[i + 2]);
               int headStyle = UiBuilder.parseIntSafe(parts[i + 3]);
               int weaponStyle = UiBuilder.parseIntSafe(parts[i + 4]);
               int colorStyle = UiBuilder.parseIntSafe(parts[i + 5]);
               int moveSpeed = UiBuilder.parseIntSafe(parts[i + 6]);
               int knockback = UiBuilder.parseIntSafe(parts[i + 7]);
               int bodyStyle = UiBuilder.parseIntSafe(parts[i + 8]);
               int attack = UiBuilder.parseIntSafe(parts[i + 9]);
               int defensePower = UiBuilder.parseIntSafe(parts[i + 10]);
               int level = UiBuilder.parseIntSafe(parts[i + 11]);
               int slot44Value = UiBuilder.parseIntSafe(parts[i + 12]);
               int slot46Value = UiBuilder.parseIntSafe(parts[i + 13]);
               int slot48Value = UiBuilder.parseIntSafe(parts[i + 14]);
               int rage = UiBuilder.parseIntSafe(parts[i + 15]);

               // An existing member, matched by the full caption, has only hp and max hp
               // refreshed. Its other fields keep their first values.
               for(int j = 0; j < this.player.teamMembers.size(); ++j) {
                  member = (DragSprite)this.player.teamMembers.elementAt(j);
                  if(member.caption.equals(parts[i])) {
                     member.currentHp = hp;
                     member.baseMaxHp = maxHp;
                     found = true;
                     break;
                  }
               }

               // The player's own block is skipped, so the player never appears in teamMembers.
               if(this.player.playerTag.equals(parts[i])) {
                  found = true;
               }

               if(!found) {
                  GameUtils.logMessage(new StringBuffer("\u6210\u5458:").append(parts[i]).toString());
                  member = new DragSprite();
                  member.name = GameUtils.stripSuffix(parts[i]);
                  member.caption = parts[i];
                  member.currentHp = hp;
                  member.strength = attack;
                  member.baseDefense = defensePower;
                  member.baseMaxHp = maxHp;
                  member.moveSpeed = moveSpeed;
                  member.knockback = knockback;
                  member.level = level;
                  member.rageMeter = rage;
                  member.enabled = true;
                  // Each of stat slots 44, 46 and 48 is set only for a positive value, with active
                  // set to 3. A zero or negative value leaves that slot untouched.
                  if(slot44Value > 0) {
                     member.statSlots[44].value = slot44Value;
                     member.statSlots[44].active = 3;
                  }

                  if(slot46Value > 0) {
                     member.statSlots[46].value = slot46Value;
                     member.statSlots[46].active = 3;
                  }

                  if(slot48Value > 0) {
                     member.statSlots[48].value = slot48Value;
                     member.statSlots[48].active = 3;
                  }

                  this.game.dialog.loadPersonAppearance(member, headStyle, bodyStyle, weaponStyle, colorStyle);
                  this.player.teamMembers.addElement(member);
                  this.enqueueMessage(new StringBuffer(String.valueOf(member.name)).append("\u52a0\u5165\u4e86\u961f\u4f0d").toString());
               }
            }

            if(this.game.stateCode == 106) {
               this.game.stateChanged = false;
               return;
            }
            break;
         // Only the '2' form, a trade request, opens a prompt. Its replyType 241 has no case of
         // its own in update.
         case 241:
            if(text.charAt(6) == 50) {
               this.pendingName = GameUtils.stripSuffix(text.substring(7));
               this.showDialog(new StringBuffer(String.valueOf(this.pendingName)).append("\u8bf7\u6c42\u4e0e\u4f60\u4ea4\u6613,\u662f\u5426\u4ea4\u6613?").toString(), false);
               this.waitingReply = true;
               this.replyType = packet.type;
            }
            break;
         // Any chat type first triggers the one-shot chat tip. The full text, prefix included,
         // goes to the chat screen when it exists.
         case 301:
         case 302:
         case 303:
         case 304:
         case 305:
            this.showChatTip();
            if(this.game.chatScreen != null) {
               this.game.chatScreen.onMessage(packet.type, text);
            }
            break;
         // The full text goes to the chat screen, while the marquee gets the text after the
         // prefix.
         case 306:
            if(this.game.chatScreen != null) {
               this.game.chatScreen.addSystemMessage(text);
            }
            this.enqueueMessage(text.substring(6));
            break;
         case 307:
            if(this.game.gmChatScreen != null) {
               this.game.gmChatScreen.onChatEvent(packet.type, text);
            }
            break;
         // Caches the payload under the item id in parts[1] only when it is not yet known, so the
         // first description received for an id is kept.
         case 329:
            parts = UiBuilder.splitString(text.substring(6), '|');
            if(!this.game.mainScreen.hasItemInfo(parts[1])) {
               GameUtils.logMessage(new StringBuffer("\u65b0\u589e\u7269\u54c1\u4fe1\u606f ID:").append(parts[1]).append(" \u540d\u79f0:").append(parts[2]).toString());
               this.game.mainScreen.itemCache.put(parts[1], text.substring(6));
            }
            break;
         case 341:
            if(this.game.cityScene != null && this.game.stateCode != 100) {
               this.game.cityScene.handlePacket(packet);
            }
            break;
         // Offers help with another player's task. parts[0] is the task id, parts[1] its title and
         // parts[2] the sender's tag. The offer is shown only if the sender is not this player and
         // the player has no mount.
         case 355:
            if(!(parts = UiBuilder.splitString(text.substring(6), '|'))[2].equals(this.player.playerTag) && this.player.mount == null) {
               String replaceNote = "";
               if(this.player.mount != null) {
                  if(this.player.mount.id == UiBuilder.parseIntSafe(parts[0])) {
                     return;
                  }

                  replaceNote = new StringBuffer(",\u534f\u52a9\u4efb\u52a1\u5c06\u4f1a\u81ea\u5df1\u9876\u66ff\u5df2\u505a\u4efb\u52a1\'").append(this.player.mount.title).append("\'").toString();
               }

               this.player.setAction(0);
               this.showDialog(new StringBuffer("是否要协同").append(GameUtils.stripSuffix(parts[2])).append("完成任务\'").append(parts[1]).append("\'").append(replaceNote).toString(), false);
               this.replyType = packet.type;
               // Kept for handleAssistInput, which sends this id in packet 342 if the player
               // accepts.
               this.helperId = UiBuilder.parseIntSafe(parts[0]);
               this.taskName = parts[1];
               this.waitingReply = true;
            }
            break;
         // Besides the notice, this sets hasMail on the main screen. While state 112 is showing it
         // also clears stateChanged.
         case 372:
            this.enqueueMessage(new StringBuffer("\u6536\u5230\u6765\u81ea").append(GameUtils.stripSuffix(text.substring(6))).append("\u7684\u4fe1\u4ef6").toString());
            this.game.mainScreen.hasMail = true;
            if(this.game.stateCode == 112) {
               this.game.stateChanged = false;
            }
         }

      } catch (Exception e) {
         // Printing the stack trace is the only handling, and the handler goes on to the next
         // packet.
         e.printStackTrace();
      }
   }

   /**
    * Called from paint each frame. When the marquee has finished, that frame only loads the next
    * message, and the text is drawn from the next frame on.
    */
   private void drawMessages(Graphics g) {
      // Nothing is drawn or dequeued while stateChanged is false or the state code is 1 or 8, so
      // messages wait in the queue.
      if(this.game.stateChanged && this.game.stateCode != 1 && this.game.stateCode != 8) {
         // The message's duration becomes the marquee's scroll speed: 3 for tips, 8 by default.
         if(this.marquee.finished) {
            if(this.messages.size() > 0) {
               KeyHandler.Message message = (KeyHandler.Message)this.messages.firstElement();
               this.marquee.scrollSpeed = message.duration;
               this.marquee.setText(message.text, message.icon);
               this.messages.removeElementAt(0);
            }
         } else {
            // States 13 and 14 move the box near the bottom. For a screen height of 320 that is y
            // 320 − 72 − 18 = 230. Other states use y 8.
            if(this.game.state != 13 && this.game.state != 14) {
               this.marquee.setPosition(5, 8);
            } else {
               this.marquee.setPosition(5, GameConfig.screenHeight - 72 - 18);
            }

            this.marquee.paint(g);
         }

      }
   }


   /**
    * Replaces any popup still showing, so each new prompt overwrites the old one. Callers set
    * replyType and waitingReply themselves.
    */
   public final void showDialog(String message, boolean confirmOnly) {
      if(this.widgets.hasHero) {
         this.widgets.removeAt(this.widgets.selectedIndex);
      }

      // confirmOnly gives kind 0 (one button, read as action 1). Otherwise kind 1 is a yes/no
      // popup read as action 2 or 3. The popup is centred at half the width and y 80.
      OptionPopup popup = this.game.dialog.newDialog(message, confirmOnly?0:1, GameConfig.screenWidth >> 1, 80, 17);
      this.widgets.add(popup);
   }

   /**
    * Queued with Message's default duration of 8.
    */
   public final void enqueueMessage(String message) {
      KeyHandler.Message entry = new KeyHandler.Message(message);
      this.messages.addElement(entry);
   }

   /**
    * Drops the queued messages and stops the one scrolling: they belong to the session that the
    * login form ends.
    */
   public final void clearMessages() {
      this.messages.removeAllElements();
      this.marquee.finished = true;
   }

   /**
    * The duration becomes the marquee's scroll speed when this entry reaches the front of the
    * queue.
    */
   public final void enqueueMessageWithDuration(String message, int duration) {
      KeyHandler.Message entry = new KeyHandler.Message(message);
      entry.duration = duration;
      this.messages.addElement(entry);
   }

   public final void onShow() {
   }

   /**
    * Resets the clip to the full screen first, so earlier clipping cannot cut off the popups or
    * the marquee. The marquee is drawn last, on top of the popups.
    */
   public final void paint(Graphics g) {
      g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
      this.widgets.drawAll(g);
      this.drawMessages(g);
   }

   /**
    * Does nothing unless a prompt is waiting. Types with no handler of their own fall to the
    * default branch.
    */
   public final void update() {
      if(this.waitingReply) {
         switch(this.replyType) {
         case 144:
            this.handleNoticeInput();
            break;
         case 164:
         case 169:
         case 170:
         case 182:
         case 183:
            this.handleAcceptInput();
            break;
         case 168:
            this.handleGuildInput();
            break;
         case 181:
            this.handleChallengeInput();
            break;
         case 211:
            this.handlePartyInput();
            break;
         case 355:
            this.handleAssistInput();
            break;
         // The fallback closes the popup on action 1, 2 or 3 and clears all widgets. It sends
         // nothing back to the server.
         default:
            switch(this.checkKeyAction(key)) {
            case 1:
            case 2:
            case 3:
               this.waitingReply = false;
               this.widgets.clear();
               break;
            default:
               break;
            }

            this.resetKey();
         }
      }
   }

   /**
    * Yes (2) returns to the city, resets the current quest and fills it from helperId and
    * taskName, with a suffix added to the title. It then sends 342 with the id. No (3) only stops
    * waiting.
    */
   private void handleAssistInput() {
      switch(this.checkKeyAction(key)) {
      case 2:
         // The city is entered before the quest fields are set, so the quest is configured in the
         // city scene.
         this.game.cityScene.returnToCity();
         this.game.cityScene.currentQuest.reset();
         this.game.cityScene.currentQuest.id = this.helperId;
         this.game.cityScene.currentQuest.title = new StringBuffer(String.valueOf(this.taskName)).append("(协助)").toString();
         this.game.cityScene.currentQuest.teamTask = true;
         this.game.cityScene.currentQuest.globalEventsLoaded = false;
         this.game.cityScene.currentQuest.autoStart = true;
         this.game.sendInt(342, this.helperId);
         this.waitingReply = false;
         break;
      case 3:
         this.waitingReply = false;
      }

      this.resetKey();
   }

   /**
    * Yes (2) sets the inviter as team leader and sends 212. No (3) clears the widgets and sends
    * 213. Both send the name after normalizeKey.
    */
   private void handlePartyInput() {
      switch(this.checkKeyAction(key)) {
      case 2:
         this.player.teamLeader = this.pendingName;
         this.game.sendString(212, GameUtils.normalizeKey(this.pendingName));
         this.waitingReply = false;
         break;
      case 3:
         // Only the refusal clears the widgets. On accept, checkKeyAction has already removed the
         // popup with the select key.
         this.widgets.clear();
         this.game.sendString(213, GameUtils.normalizeKey(this.pendingName));
         this.waitingReply = false;
      }

      this.resetKey();
   }   

   /**
    * Used for the "not found" answer to a friend query. Acknowledging it while state 60 is active
    * also calls assets.select(1).
    */
   private void handleNoticeInput() {
      switch(this.checkKeyAction(key)) {
      case 1:
         this.waitingReply = false;
         if(this.game.stateCode == 60) {
            this.game.assets.select(1);
         }
         break;
      default:
      }

      this.resetKey();
   }

   /**
    * Yes (2) sends 183 with the challenger's name, and the server's 182/183 reply then starts the
    * PK. No (3) closes the prompt without sending anything.
    */
   private void handleChallengeInput() {
      switch(this.checkKeyAction(key)) {
      case 2:
         this.game.sendString(183, this.pendingName);
         this.waitingReply = false;
         break;
      case 3:
         this.waitingReply = false;
         break;
      default:
      }

      this.resetKey();
   }

   /**
    * Shared by the guild and PK notices, which are all confirm-only popups, so only action 1 ends
    * the wait.
    */
   private void handleAcceptInput() {
      switch(this.checkKeyAction(key)) {
      case 1:
         this.waitingReply = false;
         break;
      default:
      }

      this.resetKey();
   }

   /**
    * The answer is inviterId followed by "1" to accept or "2" to refuse, sent as packet 169.
    */
   private void handleGuildInput() {
      switch(this.checkKeyAction(key)) {
      case 2:
         this.game.sendString(169, new StringBuffer(String.valueOf(this.inviterId)).append("1").toString());
         this.waitingReply = false;
         break;
      case 3:
         this.game.sendString(169, new StringBuffer(String.valueOf(this.inviterId)).append("2").toString());
         this.waitingReply = false;
         break;
      default:
      }

      this.resetKey();
   }

   // Returns 1 for an acknowledged notice, 2 or 3 for yes or no, 0 when the choice was toggled, -1 otherwise.
   public final byte checkKeyAction(int keyCode) {
      // Without an active widget the result is always -1. The active widget is cast to
      // OptionPopup, so every widget in this list is expected to be one.
      int action = -1;
      if(this.widgets.hasHero) {
         OptionPopup popup;
         // For kinds 0 and 1, select answers and left or right toggles yes/no. A kind 3 popup
         // returns 3 at once, whatever key is passed.
         if((popup = (OptionPopup)this.widgets.current()).kind == 0 || popup.kind == 1) {
            if(this.game.isSelectKey(keyCode)) {
               if(popup.kind == 0) {
                  action = 1;
               } else if(popup.kind == 1) {
                  if(popup.yesSelected) {
                     action = 2;
                  } else {
                     action = 3;
                  }
               }

               // The popup is removed as soon as it is answered, so handlers do not need to close
               // it themselves.
               this.widgets.removeAt(this.widgets.selectedIndex);
            } else if(this.game.isLeftKey(keyCode) || this.game.isRightKey(keyCode)) {
               popup.yesSelected = !popup.yesSelected;
               action = 0;
            }

            // Any key that reaches an open kind 0 or 1 popup is cleared from the current screen,
            // so the screen underneath does not act on it.
            this.game.currentScreen.clearKeyIf(true);
         } else if(popup.kind == 3) {
            action = 3;
         }
      }

      return (byte)action;
   }

   /**
    * Parses a member list that starts at offset: parts[0] is the player's rank index, then
    * 16-field blocks follow. New members are added without a notice, and known ones only get hp
    * updates.
    */
   private void addMembers(String members, int offset) {
      String[] parts = UiBuilder.splitString(members.substring(offset), '|');
      this.player.rankIndex = UiBuilder.parseIntSafe(parts[0]);
      GameUtils.logMessage(new StringBuffer("\u52a0\u5165\u961f\u4f0d:").append(this.player.rankIndex).toString());

      // each member takes 16 fields, starting with the user id
      for(int i = 1; i < parts.length; i += 16) {
         boolean found = false;
         int hp = UiBuilder.parseIntSafe(parts[i + 1]);
         int maxHp = UiBuilder.parseIntSafe(parts[i + 2]);
         int headStyle = UiBuilder.parseIntSafe(parts[i + 3]);
         int weaponStyle = UiBuilder.parseIntSafe(parts[i + 4]);
         int colorStyle = UiBuilder.parseIntSafe(parts[i + 5]);
         int moveSpeed = UiBuilder.parseIntSafe(parts[i + 6]);
         int knockback = UiBuilder.parseIntSafe(parts[i + 7]);
         int bodyStyle = UiBuilder.parseIntSafe(parts[i + 8]);
         int attack = UiBuilder.parseIntSafe(parts[i + 9]);
         int defensePower = UiBuilder.parseIntSafe(parts[i + 10]);
         int level = UiBuilder.parseIntSafe(parts[i + 11]);
         int slot44Value = UiBuilder.parseIntSafe(parts[i + 12]);
         int slot46Value = UiBuilder.parseIntSafe(parts[i + 13]);
         int slot48Value = UiBuilder.parseIntSafe(parts[i + 14]);
         int rage = UiBuilder.parseIntSafe(parts[i + 15]);

         // Members are matched by caption, which keeps the suffix, while name holds the stripped
         // form shown to the player.
         for(int j = 0; j < this.player.teamMembers.size(); ++j) {
            DragSprite existing;
            if((existing = (DragSprite)this.player.teamMembers.elementAt(j)).caption.equals(parts[i])) {
               existing.currentHp = hp;
               existing.baseMaxHp = maxHp;
               found = true;
               break;
            }
         }

         if(this.player.playerTag.equals(parts[i])) {
            found = true;
         }

         if(!found) {
            GameUtils.logMessage(new StringBuffer("\u6210\u5458:").append(parts[i]).toString());
            DragSprite member = new DragSprite();
            member.enabled = true;
            member.name = GameUtils.stripSuffix(parts[i]);
            member.caption = parts[i];
            member.currentHp = hp;
            member.level = level;
            member.rageMeter = rage;
            member.baseMaxHp = maxHp;
            member.moveSpeed = moveSpeed;
            member.knockback = knockback;
            member.strength = attack;
            member.baseDefense = defensePower;
            member.enabled = true;
            if(slot44Value > 0) {
               member.statSlots[44].value = slot44Value;
               member.statSlots[44].active = 3;
            }

            if(slot46Value > 0) {
               member.statSlots[46].value = slot46Value;
               member.statSlots[46].active = 3;
            }

            if(slot48Value > 0) {
               member.statSlots[48].value = slot48Value;
               member.statSlots[48].active = 3;
            }

            this.game.dialog.loadPersonAppearance(member, headStyle, bodyStyle, weaponStyle, colorStyle);
            this.player.teamMembers.addElement(member);
         }
      }

   }


   /**
    * Runs update once per frame before the shared cooldown is lowered.
    */
   public final void tick() {
      this.update();
      // With cellSize 4, a cooldown of 10 goes 10, 6, 2, −2 and is then set to 0 on the following
      // tick.
      if(cooldown>0){
         cooldown -= GameConfig.cellSize;
      }
      else{
         cooldown=0;
      }
   }

   /**
    * One queued marquee entry. icon stays null for every entry made in this class.
    */
   private static final class Message {
      public String text = "";
      public Image icon = null;
      /**
       * Used as the marquee's scroll speed. The enqueue methods leave 8 or set 3.
       */
      public int duration = 8;

      Message(String text) {
         this.text = text;
      }
   }
}
