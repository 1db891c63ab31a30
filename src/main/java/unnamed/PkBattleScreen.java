/*
 * Runs a turn-based PK duel screen: the constructor loads the art, startBattle places each fighter
 * in `fighters` on the left or right by slot, update routes keys through handleKey and useSkill,
 * and paint calls renderBattle each frame. The hero's choices go out as type-185 strings through
 * context.sendString, and the server's replies come back through handlePacket, which parses
 * pipe-separated text, updates each fighter's pkState, sealTurns, damage and effects, and pushes
 * attacker and defender onto attackQueue. renderBattle also drives the clock: drawHeader calls
 * updateTimers, which moves `phase` from the countdown (0) through the gauge (1 and 2) to the end
 * (3), and it starts prepareAttack once a pair is queued. drawFighters then calls resolveAttack to
 * animate the front pair, and drawFloatTexts plays the resulting hit texts and clears `resolving`
 * so the next pair can start. The hero's mana lives in mainScreen.player and is capped at 1000 by
 * every regen path.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Uses the inherited `display` list for dialogs and the inherited `key` field for input; update
 * resets `key` to -100 after each frame, so a press is acted on once.
 */
public final class PkBattleScreen extends BaseScreen {
   private GameCanvas context;
   /**
    * Seven background pieces, written and read as index n-1; drawMapDecor tiles them at fixed
    * coordinates.
    */
   private Image[] mapImages = new Image[8 - 1];
   /**
    * Nine images, indexed 0..8: drawHeader uses 0 for width, 1 for the end caps and 3 for the
    * gauge marker; renderBattle uses 7 on victory and 8 otherwise.
    */
   private Image[] pkImages;
   private Image frameImage;
   private Image zhuanImage;
   /**
    * The constructor replaces this array with the dialog's selector images; in the item list index
    * 1 marks a usable row and index 0 an unaffordable one.
    */
   private Image[] buttonImages = new Image[2];
   private Image numberImage;
   private Image effectImage;
   private Image personImage;
   private Image digitImage;
   /**
    * Each row is x, y, width, height inside effectImage; drawFloatTexts switches between rows 0/1,
    * 4/5 and 6/7 halfway through a text and layers rows 8 and 9 for the remaining marker.
    */
   private int[][] effectRegions;
   /**
    * Rectangles inside personImage; rows 0..2 loop over a fighter in pkState 3, rows 4..6 over one
    * in pkState 5 or with `charging` set.
    */
   private int[][] personRegions;
   /**
    * Base time for the charge regen in updateTimers; set when the hero's own action-5 reply
    * arrives.
    */
   private long startTime;
   /**
    * 0 is the three-second countdown, 1 the cooldown gauge filling, 2 a full gauge waiting for the
    * hero's choice, 3 the finished battle with its result dialog.
    */
   private int phase;
   /**
    * True while the action menu is open for the hero; useSkill clears it after a choice is sent,
    * and updateTimers reopens it when the gauge next fills.
    */
   private boolean attackReady;
   /**
    * Start of the current gauge run; gaugeWidth is derived from the time since this stamp.
    */
   private long phaseStartTime;
   private long countdownStart;
   /**
    * Whole seconds left in the opening countdown, drawn in the middle of the screen while phase is
    * 0.
    */
   private int countdownLeft;
   /**
    * Gauge fill in pixels; it grows from 0, and the run completes once it passes 127.
    */
   private int gaugeWidth;
   /**
    * Seconds the gauge takes to fill before buffs; resetState derives it from the hero's kind2 and
    * statSlots[48].
    */
   private int cooldown;
   /**
    * PlayerCharacter entries for everyone in the duel; every packet handler finds its fighter by
    * comparing the stripped packet name with `name`.
    */
   public Vector fighters;
   /**
    * Index in `fighters` of the opponent shown in the top-right panel and targeted by useSkill; it
    * starts at 1.
    */
   private int viewIndex;
   /**
    * Set when the hero is knocked out during resolveAttack; it hides the menu, blocks menu keys
    * and makes the end result a defeat.
    */
   private boolean finished;
   /**
    * In menu mode 0 the selected action 0..6; in mode 1 the visible row 0..3 of the item list.
    */
   private int cursorIndex;
   /**
    * Chooses which of pkImages 7 and 8 renderBattle draws once phase is 3.
    */
   private boolean victory;
   /**
    * True from prepareAttack until resolveAttack finishes the front pair; it keeps the
    * end-of-battle check from firing mid-animation.
    */
   private boolean fightRunning;
   /**
    * The three lines shown in the end dialog; resetState writes zero rewards and showReward
    * overwrites them.
    */
   public String[] statusTexts;
   /**
    * Set by packet 189; resolveAttack ends the battle as soon as no animation or hit text is
    * running.
    */
   public boolean messagePending;
   /**
    * Filled by applyBattleAction as attacker then defender, so prepareAttack and resolveAttack
    * always read elements 0 and 1 as one exchange.
    */
   public Vector attackQueue;
   /**
    * Flat pairs of buff id and value parsed from the hero's side of an action packet; consumeCost
    * reads ids 25 and 50 and updateTimers reads ids 20 and 66.
    */
   public int[] buffList;
   /**
    * Hero anchor saved by startBattle; packet 191 moves the player back here.
    */
   public int heroX;
   public int heroY;
   /**
    * Each row is an item type id as a string and its display name; the row order is the order of
    * the item list.
    */
   public String[][] skillTable;
   /**
    * Four ints per matched item (see hasMatchingItems); 60 ints give room for all 15 skillTable
    * rows.
    */
   public int[] menuSlots;
   /**
    * 0 shows the seven-entry action bar, 1 the item list opened by action 5.
    */
   public int menuMode;
   /**
    * Number of item types from skillTable found in the bag; it bounds the cursor and scrolling in
    * mode 1.
    */
   public int matchedCount;
   /**
    * Counts 0..11 across frames; animTick / 2 picks one of the six bounceSteps, so each offset
    * holds for two frames.
    */
   public int animTick;
   public int[] bounceSteps;
   /**
    * First matched item shown in the top row of the four-row list.
    */
   public int scrollOffset;
   /**
    * Frame 0..2 of the 23-pixel cursor ring; selectTick advances it on every other draw.
    */
   public int selectFrame;
   public int selectTick;
   /**
    * Seven action labels; the array index equals the cursorIndex case in useSkill and in
    * drawSkillMenu.
    */
   public String[] menuLabels;
   /**
    * Shared frame counters for the personImage overlays: 0..2 for pkState 3 and 4..6 for pkState 5
    * or charging.
    */
   public int attackFrame;
   public int hitFrame;
   public boolean showDebug;
   /**
    * One row per job (kind2 - 1) with five mana costs: column 0 gates action 1 (code 2), column 3
    * action 2 (code 3), column 1 action 3 (code 4), column 2 action 4 (code 5), and column 4 every
    * item except types 42 and 43.
    */
   public int[][] skillCosts;
   /**
    * Divisor for the charge regen in updateTimers; raising it after each tick spaces the ticks one
    * second apart.
    */
   public int chargeStep;
   /**
    * Time of the last regen tick while the hero is in pkState 2 or 4.
    */
   public long lastRegenTime;
   /**
    * Attacker actions played by resolveAttack, indexed by attackStep.
    */
   public int[] attackFrames;
   public int attackStep;
   /**
    * Lets resolveAttack set the animations once per attack step instead of restarting them every
    * frame.
    */
   public boolean stepReady;
   /**
    * Height a hit text has risen; it grows by 4 per frame and the entry is dropped at 40, so each
    * entry lasts ten frames.
    */
   public int floatOffset;
   /**
    * The attacker's own damage from the current exchange, drawn above the attacker with every hit
    * text.
    */
   public int subDamage;
   /**
    * Attacker's anchor before prepareAttack moves it; the self-damage and lifesteal numbers are
    * drawn here.
    */
   public int fromX;
   public int fromY;
   /**
    * Defender's anchor; hit texts and effect sprites are drawn 40 pixels above it.
    */
   public int toX;
   public int toY;
   /**
    * True while drawFloatTexts plays the current floatTexts; it blocks prepareAttack and the
    * end-of-battle check.
    */
   public boolean resolving;
   /**
    * Shares the defender's hitTexts Vector, so each entry drawFloatTexts removes is also removed
    * from that fighter's list.
    */
   public Vector floatTexts;
   /**
    * Attacker heal from effect 23, drawn in a second color beside subDamage.
    */
   public int lifestealAmount;

   /**
    * Builds the fixed tables, then loads every image once; the screen keeps its context for all
    * later sends, dialogs and player access.
    */
   public PkBattleScreen(GameCanvas context) {
      this.effectRegions = new int[][]{{0, 0, 48, 20}, {100, 0, 48, 20}, {49, 0, 49, 21}, {148, 0, 49, 21}, {0, 20, 50, 20}, {100, 21, 50, 20}, {51, 22, 48, 21}, {151, 21, 48, 21}, {198, 0, 25, 21}, {200, 22, 19, 19}};
      this.personRegions = new int[][]{{0, 0, 44, 44}, {45, 0, 48, 44}, {94, 0, 45, 42}, {140, 0, 46, 44}, {0, 45, 50, 49}, {51, 45, 53, 49}, {105, 44, 50, 46}, {156, 45, 50, 48}};
      this.viewIndex = 1;
      this.statusTexts = new String[3];
      this.messagePending = false;
      this.skillTable = new String[][]{{"43", "\u7eed\u547d\u6563"}, {"42", "\u7eed\u547d\u4e39"}, {"38", "\u5927\u8840\u74f6"}, {"37", "\u4e2d\u8840\u74f6"}, {"36", "\u8840\u74f6"}, {"35", "\u5927\u8089\u5305"}, {"34", "\u8089\u5305"}, {"63", "\u95ea\u907f\u836f"}, {"62", "\u7206\u51fb\u836f"}, {"61", "2\u7ea7\u52a0\u901f"}, {"60", "1\u7ea7\u52a0\u901f"}, {"58", "\u514d\u6d41\u8840\u836f"}, {"57", "\u514d\u6655\u836f"}, {"56", "\u514d\u7206\u836f"}, {"55", "\u89e3\u6d41\u8840\u836f"}};
      this.menuSlots = new int[60];
      this.menuMode = 0;
      this.matchedCount = 0;
      this.animTick = 0;
      this.bounceSteps = new int[]{0, 1, 2, 3, 2, 1};
      this.scrollOffset = 0;
      this.selectFrame = 0;
      this.selectTick = 1;
      this.menuLabels = new String[]{"\u653b", "\u9632", "\u6280", "\u5c01", "\u84c4", "\u836f", "\u9003"};
      this.attackFrame = 0;
      this.hitFrame = 4;
      this.showDebug = false;
      this.skillCosts = new int[][]{{30, 300, 60, 950, 850}, {35, 300, 70, 1000, 900}, {25, 300, 50, 900, 800}};
      this.chargeStep = 1;
      this.attackFrames = new int[]{9, 10, 11, 12};
      this.attackStep = 0;
      this.stepReady = true;
      this.context = context;
      // Shares the canvas asset list as the dialog display; startBattle clears it and showDialog
      // adds to it.
      this.display = context.assets;
      this.mapImages[1 - 1] = GameUtils.loadImage("/img/map/back/26.png");
      this.mapImages[2 - 1] = GameUtils.loadImage("/img/map/land/12.png");
      this.mapImages[3 - 1] = GameUtils.loadImage("/img/map/3109.png");
      this.mapImages[4 - 1] = GameUtils.loadImage("/img/map/0326.png");
      this.mapImages[5 - 1] = GameUtils.loadImage("/img/map/0335.png");
      this.mapImages[6 - 1] = GameUtils.loadImage("/img/map/0332.png");
      this.mapImages[7 - 1] = GameUtils.loadImage("/img/map/3126.png");
      // Loads nine numbered images under /img/pk/pk into one array; the count must cover index 8,
      // which renderBattle reads.
      this.pkImages = GameUtils.loadImages("/img/pk/pk", 9);
      this.numberImage = GameUtils.loadImage("/img/city/number.png");
      this.zhuanImage = GameUtils.loadImage("/img/pk/zhuan.png");
      // Selector and digit images come from the shared dialog, so they are not loaded again here.
      this.buttonImages = context.dialog.selectorImages;
      this.digitImage = context.dialog.numberImage;
      this.effectImage = GameUtils.loadImage("/img/pk/pkimg00.png");
      this.personImage = GameUtils.loadImage("/img/person/person122.png");
      this.frameImage = GameUtils.loadImage("/img/ui/frame.png");
   }

   /**
    * Decodes the body as UTF-8 and dispatches on the packet type; most handlers receive the text
    * after the first six characters. Any exception is printed and swallowed, so a malformed body
    * can leave a handler's changes half applied.
    */
   public final void handlePacket(Packet packet) {
      try {
         String string = new String(packet.body, "UTF-8");
         switch(packet.type) {
         case 58:
            this.applyHeal(string.substring(6));
            break;
         case 181:
            this.showChallengeNotice(string.substring(6));
            break;
         case 182:
         default:
            break;
         case 183:
            break;
         case 185:
            this.applyBattleAction(string.substring(6));
            break;
         case 186:
            this.markFighterKnockedOut(string.substring(6));
            break;
         case 187:
            this.removeFighter(string.substring(6));
            break;
         case 189:
            this.markMessagePending(string.substring(6));
            break;
         case 190:
            this.showReward(string.substring(6));
            break;
         case 191:
            // Type 191 ends the duel: it empties the fighter list, clears the hero's duel state,
            // puts the hero back at the saved anchor with the saved hp, and re-enters the city.
            this.fighters.removeAllElements();
            PlayerCharacter player = this.context.mainScreen.player;
            this.context.mainScreen.player.pkState = 0;
            player.sealTurns = 0;
            this.context.mainScreen.player.charging = false;
            this.context.mainScreen.player.sealed = false;
            this.context.mainScreen.player.actionQueue = new Vector();
            this.context.mainScreen.player.frameTick = 0;
            this.context.mainScreen.player.actionFrame = 0;
            this.context.mainScreen.player.setPosition(this.heroX, this.heroY);
            // savedHp and savedMaxHp hold the values from before the duel, so damage taken here
            // does not carry over.
            this.context.mainScreen.player.currentHp = this.context.mainScreen.player.savedHp;
            this.context.mainScreen.player.baseMaxHp = this.context.mainScreen.player.savedMaxHp;
            // Announces the return position as "1|map|room"; map 4 and room 2 give "1|4|2".
            this.context.sendString(23, new StringBuffer("1|").append(this.context.mainScreen.player.mapIndex).append("|").append(this.context.mainScreen.player.roomIndex).toString());
            this.context.cityScene.reenterCity();
            // Records when this duel ended on the city scene.
            this.context.cityScene.lastDuelEndTime = System.currentTimeMillis();
            break;
         case 192:
            // Type 192 takes every fighter with the packet's name out of its charge states: 3
            // becomes 0, 5 becomes 2 so a running seal is kept, and `charging` is cleared.
            for(int i = 0; i < this.fighters.size(); ++i) {
               PlayerCharacter challenger1 = (PlayerCharacter)this.fighters.elementAt(i);
               if (GameUtils.stripSuffix(string.substring(6)).equals(challenger1.name)) {
                  System.out.println(new StringBuffer("p.pkstate : ").append(challenger1.pkState).toString());
                  if (challenger1.pkState == 3) {
                     challenger1.pkState = 0;
                  } else if (challenger1.pkState == 5) {
                     challenger1.pkState = 2;
                  }

                  if (challenger1.charging) {
                     challenger1.charging = false;
                  }

                  this.fighters.setElementAt(challenger1, i);
               }
            }

            // Returns instead of breaking, which leaves the method the same way.
            return;
         case 321:
            // Type 321 parses the whole string, without skipping six characters, into a fresh bag
            // list; useSkill asks for this when an item stack reaches zero.
            this.context.mainScreen.player.bagItems = this.context.inventoryScreen.parseItems(string, (byte)2);
         }

      } catch (Exception e) {
         Exception exception = e;
         e.printStackTrace();
      }
   }

   /**
    * Expects "money|honor": "120|5" adds 120 to energy and 5 to merit and writes the two reward
    * lines for the end dialog. A body without '|' throws, and handlePacket catches it.
    */
   public final void showReward(String data) {
      int separator = data.indexOf("|");
      int money = Integer.parseInt(data.substring(0, separator));
      int honor = Integer.parseInt(data.substring(separator + 1));
      this.context.mainScreen.player.merit += honor;
      this.context.mainScreen.player.energy += money;
      this.statusTexts[0] = "";
      this.statusTexts[1] = new StringBuffer("\u91d1\u94b1:  +").append(money).toString();
      this.statusTexts[2] = new StringBuffer("\u529f\u52cb:  +").append(honor).toString();
   }

   /**
    * Expects "name|type|value|..." with a field after the value, since the value is cut at the
    * next '|'. A heal also ends the matching fighter's defending state (1 to 0, 4 back to 2).
    */
   public final void applyHeal(String data) {
      String fighterName = data.substring(0, data.indexOf("|"));
      String rest = data.substring(data.indexOf("|") + 1);
      int healType = Integer.parseInt(rest.substring(0, rest.indexOf("|")));
      rest = rest.substring(rest.indexOf("|") + 1);
      int healValue = Integer.parseInt(rest.substring(0, rest.indexOf("|")));

      for(int i = 0; i < this.fighters.size(); ++i) {
         PlayerCharacter fighter = (PlayerCharacter)this.fighters.elementAt(i);
         if (fighter.name.equals(GameUtils.stripSuffix(fighterName))) {
            if (fighter.pkState == 1) {
               fighter.pkState = 0;
               this.fighters.setElementAt(fighter, i);
            }

            if (fighter.pkState == 4) {
               fighter.pkState = 2;
               this.fighters.setElementAt(fighter, i);
            }

            // type 1 heals a percentage of max hp, type 2 a fixed amount
            if (healType == 1) {
               fighter.healShowing = true;
               fighter.healAmount = healValue * fighter.baseMaxHp / 100;
               fighter.currentHp = Math.min(fighter.currentHp + fighter.healAmount, fighter.baseMaxHp);
            } else if (healType == 2) {
               fighter.healShowing = true;
               fighter.healAmount = healValue;
               fighter.currentHp = Math.min(fighter.currentHp + fighter.healAmount, fighter.baseMaxHp);
            }
         }
      }

   }

   /**
    * Drops the named fighter, then checks whether anyone is left on the side opposite the hero; if
    * not, the hero wins at once with the current reward lines.
    */
   public final void removeFighter(String name) {
      for(int i = 0; i < this.fighters.size(); ++i) {
         PlayerCharacter challenger = (PlayerCharacter)this.fighters.elementAt(i);
         if (GameUtils.stripSuffix(name).equals(challenger.name)) {
            this.fighters.removeElementAt(i);
         }
      }

      // Stays false when every remaining fighter shares the hero's leftSide value, including when
      // the list is empty.
      boolean flag = false;

      for(int i = 0; i < this.fighters.size(); ++i) {
         PlayerCharacter challenger = (PlayerCharacter)this.fighters.elementAt(i);
         if (challenger.leftSide != this.context.mainScreen.player.leftSide) {
            flag = true;
         }
      }

      if (!flag) {
         this.phase = 3;
         this.victory = true;
         // Opens the result dialog centered at y 114 in the primary style.
         this.showDialog(this.statusTexts, true, 114);
      }

   }

   /**
    * The name is not used; the flag alone lets resolveAttack end the battle once the current
    * animation and texts are done.
    */
   public final void markMessagePending(String name) {
      this.messagePending = true;
   }

   /**
    * Only the first fighter with the name is marked; resolveAttack reads the flag when that
    * fighter next defends.
    */
   public final void markFighterKnockedOut(String name) {
      for(int i = 0; i < this.fighters.size(); ++i) {
         PlayerCharacter fighter = (PlayerCharacter)this.fighters.elementAt(i);
         if (GameUtils.stripSuffix(name).equals(fighter.name)) {
            fighter.knockedOut = true;
            return;
         }
      }

   }

   /**
    * A body of exactly "1" shows one message with the true flag; a body starting with "2" shows
    * the stripped name after the '2' followed by a fixed text, with the false flag. An empty body
    * makes substring throw, and handlePacket catches it.
    */
   public final void showChallengeNotice(String data) {
      if (data.length() == 1 && data.equals("1")) {
         this.context.dialog.showMessage("\u53d1\u9001\u6210\u529f", true);
      } else if (data.substring(0, 1).equals("2")) {
         this.context.dialog.showMessage(new StringBuffer(String.valueOf(GameUtils.stripSuffix(data.substring(1)))).append("\u53d1\u8d77\u5bf9\u6218").toString(), false);
      }

   }

   /**
    * Splits on ';' and keeps only fields that end in ';': "20;3;66;1;" gives {20, 3, 66, 1},
    * "20;3" gives {20}, and a string without ';' gives an empty array. A field that is not a
    * number throws NumberFormatException.
    */
   public final int[] parseIntList(String data) {
      Vector parts = new Vector();

      int separator;
      // Each pass cuts the text after the separator it just found, so the loop ends once no ';'
      // remains.
      for(separator = 0; data.indexOf(";") != -1; data = data.substring(separator + 1)) {
         separator = data.indexOf(";");
         parts.addElement(data.substring(0, separator));
      }

      int[] values = new int[parts.size()];

      for(int i = 0; i < parts.size(); ++i) {
         values[i] = Integer.parseInt((String)parts.elementAt(i));
      }

      return values;
   }

   /**
    * Handles an action broadcast that begins with "1" and one separator character, then
    * '|'-fields: 0 attacker name, 1 defender name, 3 action code 1..5, 4 defender damage, 5
    * attacker damage, 6 defender effect list, 7 attacker effect list. pkState values follow the
    * codes: 1 after code 2, 3 after code 5, 2 after being hit by code 4, 4 and 5 are 1 and 3 taken
    * while in 2, and 6 is a fighter in state 1 or 4 hit by code 3.
    */
   public final void applyBattleAction(String data) {
      if (data.substring(0, 1).equals("1")) {
         data = data.substring(2);
         String[] fields = null;
         fields = UiBuilder.splitString(data, '|');
         int i;
         PlayerCharacter fighter;
         // The hero's buff pairs come from their own side's list: field 7 when acting, field 6
         // when being hit.
         if (GameUtils.stripSuffix(fields[0]).equals(this.context.mainScreen.player.name)) {
            this.buffList = this.parseIntList(fields[7]);
         } else if (GameUtils.stripSuffix(fields[1]).equals(this.context.mainScreen.player.name)) {
            this.buffList = this.parseIntList(fields[6]);
         }

         // attacker side
         for(i = 0; i < this.fighters.size(); ++i) {
            fighter = (PlayerCharacter)this.fighters.elementAt(i);
            if (GameUtils.stripSuffix(fields[0]).equals(fighter.name)) {
               // Acting again ends the attacker's own code-2 or broken state; a code-2 state taken
               // while sealed drops back to the plain sealed state.
               if (fighter.pkState == 1 || fighter.pkState == 6) {
                  fighter.pkState = 0;
                  this.fighters.setElementAt(fighter, i);
               }

               if (fighter.pkState == 4) {
                  fighter.pkState = 2;
                  this.fighters.setElementAt(fighter, i);
               }

               // Each action taken in state 2 uses up one seal turn; with sealTurns 2 the fighter
               // returns to state 0 on its second action. Because the 4-to-2 step runs first, a
               // fighter in state 4 also counts down here.
               if (fighter.pkState == 2) {
                  --fighter.sealTurns;
                  if (fighter.sealTurns == 0) {
                     // A fighter whose seal ends on a code-5 action is left with `charging` set
                     // instead of entering state 3.
                     if (fields[3].equals("5")) {
                        fighter.charging = true;
                     }

                     fighter.pkState = 0;
                     this.fighters.setElementAt(fighter, i);
                  }
               }

               // Codes 1, 3 and 4 queue an exchange, so the defender loop adds the second half of
               // the pair; codes 2 and 5 only change the attacker's state and queue nothing.
               if (!fields[3].equals("1") && !fields[3].equals("3")) {
                  if (fields[3].equals("4")) {
                     // Code 4 plays the same animation key "0" as code 1.
                     fighter.actionQueue.addElement("0");
                     fighter.damage = Integer.parseInt(fields[5]);
                     fighter.effects = this.parseIntList(fields[7]);
                     this.attackQueue.addElement(fighter);
                  } else if (fields[3].equals("2")) {
                     if (fighter.pkState == 2) {
                        fighter.pkState = 4;
                     } else {
                        fighter.pkState = 1;
                     }

                     this.fighters.setElementAt(fighter, i);
                  } else if (fields[3].equals("5")) {
                     if (fighter.pkState == 2) {
                        fighter.pkState = 5;
                     } else {
                        fighter.pkState = 3;
                     }

                     // When the hero's own code-5 reply arrives after the choice closed the menu,
                     // the charge timer restarts at one-second steps; if the menu is already open
                     // again, the charge is ended at once with a type-192 send.
                     if (fighter.name.equals(this.context.mainScreen.player.name)) {
                        if (!this.attackReady) {
                           this.startTime = System.currentTimeMillis();
                           this.chargeStep = 1;
                        } else {
                           if (fighter.charging) {
                              fighter.charging = false;
                           }

                           this.context.sendString(192, "");
                        }
                     }

                     this.fighters.setElementAt(fighter, i);
                  }
               } else {
                  // Code 1 becomes key "0" and code 3 key "2"; resolveAttack plays "0" as an
                  // attack step and "2" as action 21.
                  fighter.actionQueue.addElement(Integer.toString(Integer.parseInt(fields[3]) - 1));
                  fighter.damage = Integer.parseInt(fields[5]);
                  fighter.effects = this.parseIntList(fields[7]);
                  this.attackQueue.addElement(fighter);
               }
            }
         }

         // defender side
         for(i = 0; i < this.fighters.size(); ++i) {
            fighter = (PlayerCharacter)this.fighters.elementAt(i);
            if (GameUtils.stripSuffix(fields[1]).equals(fighter.name)) {
               System.out.println(new StringBuffer("\u6328\u6253 ").append(fighter.pkState).toString());
               if (!fields[3].equals("1") && !fields[3].equals("3")) {
                  if (fields[3].equals("4")) {
                     // A code-4 hit seals for two of the defender's own actions, keeping state 4
                     // if the defender was in state 1.
                     if (fighter.pkState == 1) {
                        fighter.pkState = 4;
                        fighter.sealTurns = 2;
                     } else {
                        fighter.pkState = 2;
                        fighter.sealTurns = 2;
                     }

                     fighter.sealed = true;
                     // The hero loses mana on a code-4 hit: 750 or more drops to 0, and 600 drops
                     // to 600 * 2 / 3 = 400. The regen timer starts now, and the state is copied
                     // onto the player record.
                     if (fighter.name.equals(this.context.mainScreen.player.name)) {
                        this.lastRegenTime = System.currentTimeMillis();
                        if (this.context.mainScreen.player.mana >= 750) {
                           this.context.mainScreen.player.mana = 0;
                        } else {
                           this.context.mainScreen.player.mana = this.context.mainScreen.player.mana * 2 / 3;
                        }

                        this.context.mainScreen.player.pkState = fighter.pkState;
                        this.context.mainScreen.player.sealTurns = 2;
                     }

                     fighter.damage = Integer.parseInt(fields[4]);
                     fighter.effects = this.parseIntList(fields[6]);
                     this.fighters.setElementAt(fighter, i);
                     this.attackQueue.addElement(fighter);
                  }
               } else {
                  // Codes 1 and 3 clear the `sealed` flag on any sealed state, so prepareAttack
                  // stops showing the seal marker for this fighter.
                  if (fighter.pkState == 2 || fighter.pkState == 4 || fighter.pkState == 5) {
                     fighter.sealed = false;
                  }

                  // Code 3 against a fighter in state 1 or 4 moves it to state 6, which makes
                  // prepareAttack add the second marker text.
                  if (fields[3].equals("3")) {
                     if (fighter.pkState == 1 || fighter.pkState == 4) {
                        fighter.pkState = 6;
                     }
                  } else if (fields[3].equals("1")) {
                     // Code 1 against a fighter in state 1 or 4 gives that fighter 100 mana,
                     // capped at 1000; against state 3 or 5 it breaks the charge and sends type
                     // 192.
                     if (fighter.pkState == 1 || fighter.pkState == 4) {
                        fighter.mana = Math.min(fighter.mana + 100, 1000);
                     } else if (fighter.pkState == 3) {
                        fighter.pkState = 0;
                        fighter.charging = false;
                        if (fighter.name.equals(this.context.mainScreen.player.name)) {
                           this.context.mainScreen.player.pkState = fighter.pkState;
                           this.context.mainScreen.player.charging = false;
                        }

                        this.context.sendString(192, "");
                        this.fighters.setElementAt(fighter, i);
                     } else if (fighter.pkState == 5) {
                        fighter.pkState = 2;
                        fighter.charging = false;
                        if (fighter.name.equals(this.context.mainScreen.player.name)) {
                           this.context.mainScreen.player.pkState = fighter.pkState;
                           this.context.mainScreen.player.charging = false;
                        }

                        this.context.sendString(192, "");
                        this.fighters.setElementAt(fighter, i);
                     }
                  }

                  // Every code-1 or code-3 hit queues the defender with its damage and effects
                  // after the attacker queued above.
                  fighter.damage = Integer.parseInt(fields[4]);
                  fighter.effects = this.parseIntList(fields[6]);
                  this.attackQueue.addElement(fighter);
               }
            }
         }
      } else if (data.substring(2).equals("1")) {
         ;
      }

   }

   /**
    * Draws only after onShow has set stateChanged, and only for state code 80.
    */
   public final void paint(Graphics g) {
      switch(this.context.stateCode) {
      case 80:
         if (this.context.stateChanged) {
            this.renderBattle(g);
         }
      default:
      }
   }

   /**
    * Runs once per display of this screen: the first call with stateChanged false sets it and, for
    * state 80, starts the battle.
    */
   public final void onShow() {
      if (this.context.currentScreen == this && !this.context.stateChanged) {
         this.context.stateChanged = true;
         switch(this.context.stateCode) {
         case 80:
            this.startBattle();
         default:
         }
      }
   }

   /**
    * Resets all battle fields, clears old dialogs and starts the three-second countdown before
    * placing the fighters.
    */
   public final void startBattle() {
      this.context.musicPlayer.playTrack(9);
      this.resetState();
      this.display.clear();
      this.phase = 0;
      this.countdownStart = System.currentTimeMillis();
      // The anchor is kept both here for packet 191 and in returnPoint.
      this.heroX = this.context.mainScreen.player.anchorX;
      this.heroY = this.context.mainScreen.player.anchorY;
      PlayerData player = this.context.mainScreen.player;
      // returnPoint keeps map, room, x, y in that order.
      this.context.mainScreen.player.returnPoint[0] = player.mapIndex;
      player = this.context.mainScreen.player;
      this.context.mainScreen.player.returnPoint[1] = player.roomIndex;
      player = this.context.mainScreen.player;
      this.context.mainScreen.player.returnPoint[2] = player.anchorX;
      player = this.context.mainScreen.player;
      this.context.mainScreen.player.returnPoint[3] = player.anchorY;
      this.context.mainScreen.player.knockedOut = false;
      this.attackStep = 0;

      for(int i = 0; i < this.fighters.size(); ++i) {
         PlayerCharacter challenger = (PlayerCharacter)this.fighters.elementAt(i);
         // Fighters whose caption differs from the hero's are switched to kind 2 and get their
         // appearance loaded from their job, variant, snow grade and weapon level.
         if (!challenger.caption.equals(this.context.mainScreen.player.caption)) {
            challenger.kind = 2;
            this.context.dialog.loadPersonAppearance(challenger, challenger.kind2, challenger.variant, challenger.snowGrade, challenger.weaponLevel);
         }

         // Left-side fighters stand at x 43 and y 116 + 30 * slot facing 1, right-side ones at x
         // 200 and y 110 + 30 * slot facing 0; slot 1 on the left gives (43, 146).
         challenger.setAction(0);
         if (challenger.leftSide) {
            challenger.setPosition(43, 116 + challenger.slot * 30);
            challenger.setFacing(1);
         } else {
            challenger.setPosition(200, 110 + challenger.slot * 30);
            challenger.setFacing(0);
         }
      }

   }

   /**
    * Puts every per-battle field back to its start value and creates empty queues, so no exchange
    * or text from an earlier duel survives.
    */
   public final void resetState() {
      this.startTime = 0L;
      this.fightRunning = false;
      this.phase = 0;
      this.phaseStartTime = 0L;
      this.countdownStart = 0L;
      this.countdownLeft = 0;
      this.gaugeWidth = 0;
      this.viewIndex = 1;
      this.finished = false;
      this.messagePending = false;
      this.attackQueue = new Vector();
      this.floatTexts = new Vector();
      new Vector();
      this.menuMode = 0;
      this.chargeStep = 1;
      this.floatOffset = 0;
      this.subDamage = 0;
      this.resolving = false;
      this.cursorIndex = 0;
      this.attackReady = false;
      this.scrollOffset = 0;
      this.statusTexts[0] = "";
      // Default reward lines, shown if the battle ends before packet 190 arrives.
      this.statusTexts[1] = "\u91d1\u94b1\uff1a+0";
      this.statusTexts[2] = "\u529f\u52cb\uff1a+0";
      this.selectFrame = 0;
      this.selectTick = 1;
      // Base gauge time by job: kind2 3 gives 5 seconds, 1 gives 6 and 2 gives 7; any other kind2
      // keeps the previous value.
      if (this.context.mainScreen.player.kind2 == 3) {
         this.cooldown = 5;
      } else if (this.context.mainScreen.player.kind2 == 1) {
         this.cooldown = 6;
      } else if (this.context.mainScreen.player.kind2 == 2) {
         this.cooldown = 7;
      }

      // Stat slot 48 shortens the gauge: kind2 1 with a value of 2 gives 6 - 2 = 4 seconds.
      this.cooldown -= this.context.mainScreen.player.statSlots[48].value;
      System.out.println(new StringBuffer("\u51b7\u5374\u65f6\u95f4\uff1a").append(this.cooldown).toString());
   }

   /**
    * Draws the city map's shade and fade layers and the dialog's level indicators over the arena.
    */
   public final void drawOverlay(Graphics g) {
      this.context.cityScene.cityMap.drawShade(g);
      this.context.cityScene.cityMap.drawFade(g);
      this.context.dialog.drawLevelIndicators(g, 6, 2, true);
   }

   /**
    * Fills the screen with a solid color, then repeats the first dialog background image down the
    * left edge; with no images, only the fill is drawn.
    */
   public final void drawBackground(Graphics g) {
      Image[] tiles = this.context.dialog.backgroundImages;
      g.setColor(3740170);
      g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
      if (tiles != null) {
         for(int y = 0; y < GameConfig.screenHeight; y += tiles[0].getHeight()) {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            g.drawImage(tiles[0], 0, y, 20);
         }
      }

   }

   /**
    * Paints the arena scenery at fixed positions with anchor 0, which MIDP treats as top-left; the
    * TRANS_MIRROR calls flip pieces horizontally.
    */
   public final void drawMapDecor(Graphics g) {
      g.drawImage(this.mapImages[1 - 1], 0, 50, 0);
      g.drawImage(this.mapImages[1 - 1], 160, 50, 0);
      g.drawImage(this.mapImages[2 - 1], 0, 150, 0);
      g.drawImage(this.mapImages[2 - 1], 80, 150, 0);
      g.drawImage(this.mapImages[2 - 1], 0, 230, 0);
      g.drawImage(this.mapImages[2 - 1], 80, 230, 0);
      g.drawImage(this.mapImages[2 - 1], 160, 150, 0);
      g.drawImage(this.mapImages[2 - 1], 160, 230, 0);
      g.drawImage(this.mapImages[3 - 1], 110, 72, 0);
      GameUtils.drawImageTransformed(g, this.mapImages[4 - 1], 61, 53, 0, Sprite.TRANS_MIRROR);
      GameUtils.drawImageTransformed(g, this.mapImages[4 - 1], 154, 53, 0, Sprite.TRANS_MIRROR);
      GameUtils.drawImageTransformed(g, this.mapImages[5 - 1], 1, 68, 0, Sprite.TRANS_MIRROR);
      GameUtils.drawImageTransformed(g, this.mapImages[6 - 1], 200, 57, 0, Sprite.TRANS_MIRROR);
      g.drawImage(this.mapImages[7 - 1], -75, 228, 0);
      g.drawImage(this.mapImages[7 - 1], 123, 227, 0);
   }

   /**
    * Draw order matters: drawHeader advances the timers first, drawFighters runs resolveAttack,
    * hit texts come next, dialogs from `display` go on top, and the result banner is last.
    */
   public final void renderBattle(Graphics g) {
      this.drawBackground(g);
      this.drawMapDecor(g);
      this.drawOverlay(g);
      this.drawHeader(g);
      g.drawImage(this.context.dialog.headerImages[0], 188, 4, 20);
      // The opponent panel is drawn only while `fighters` has an entry at viewIndex.
      if (this.fighters.size() > this.viewIndex) {
         // Head index 1 for variant 0, otherwise 15, placed at the header frame's corner with TOP
         // | LEFT.
         this.context.dialog.drawHead(g, ((PlayerCharacter)this.fighters.elementAt(this.viewIndex)).variant == 0 ? 1 : 12 + 3, 188 + 3, 4 + 3, 20 | 4, false);
      }

      g.drawImage(this.context.dialog.headerImages[2], 170, 31, 0);
      if (this.fighters.size() > this.viewIndex) {
         this.drawBar(g, 100, 38, 66, ((PlayerCharacter)this.fighters.elementAt(this.viewIndex)).currentHp, ((PlayerCharacter)this.fighters.elementAt(this.viewIndex)).baseMaxHp, true, false);
         g.setColor(15979429);
         // Anchor 24 is TOP | RIGHT, so the name ends at x 168.
         g.drawString(((PlayerCharacter)this.fighters.elementAt(this.viewIndex)).name, 168, 18, 24);
         this.drawNumber(g, ((PlayerCharacter)this.fighters.elementAt(this.viewIndex)).level, this.context.dialog.numImage, 168 + 9, 31 + 7, false, true);
      }

      this.drawHeroPanel(g);
      g.setColor(16367190);
      this.drawFighters(g);
      // The action menu shows only while the hero may choose and has not been knocked out.
      if (this.attackReady && !this.finished) {
         this.drawSkillMenu(g);
      }

      this.drawFloatTexts(g);
      if (this.phase == 0) {
         // Countdown digits are drawn centered at y 150 while phase is 0.
         GameUtils.drawNumber(g, this.digitImage, this.countdownLeft, 0, 48, 14, 14, GameConfig.screenWidth >> 1, 150, 17, false);
      }

      this.display.drawAll(g);
      if (this.phase == 3) {
         if (this.victory) {
            // Anchor 17 is TOP | HCENTER, centering the banner horizontally.
            g.drawImage(this.pkImages[7], GameConfig.screenWidth >> 1, 84, 17);
         } else {
            g.drawImage(this.pkImages[8], GameConfig.screenWidth >> 1, 84, 17);
         }
      }

   }

   /**
    * Rebuilds menuSlots from the bag: for each skillTable row in order, the first bag item of that
    * type takes the next packed slot. With types 36 and 61 in the bag, slot 0 holds 36 with row 4
    * and slot 1 holds 61 with row 9, and matchedCount is 2; it returns whether any item matched.
    */
   public final boolean hasMatchingItems() {
      int tableLength = this.skillTable.length;
      this.matchedCount = 0;
      boolean found = false;
      ItemTemplate[] items = this.context.mainScreen.player.bagItems;
      int slot = 0;

      // each slot holds: item id, index in the bag, count, index in skillTable
      for(int entry = 0; entry < tableLength; ++entry) {
         // Clearing at the row position is safe because the packed slot index never exceeds the
         // row index, so no slot written earlier is erased.
         this.menuSlots[entry * 4] = 0;
         this.menuSlots[entry * 4 + 1] = 0;
         this.menuSlots[entry * 4 + 2] = 0;
         this.menuSlots[entry * 4 + 3] = 0;

         for(int i = 0; i < items.length; ++i) {
            if (items[i].type == Integer.parseInt(this.skillTable[entry][0])) {
               this.menuSlots[slot * 4] = items[i].type;
               this.menuSlots[slot * 4 + 1] = i;
               this.menuSlots[slot * 4 + 2] = items[i].stackSize;
               this.menuSlots[slot * 4 + 3] = entry;
               found = true;
               ++slot;
               ++this.matchedCount;
               // Only the first stack of a type is listed.
               break;
            }
         }
      }

      return found;
   }

   /**
    * Draws the action bar (mode 0) or the item list (mode 1) in two colors, one for usable entries
    * and a dimmer one for entries blocked by mana or state.
    */
   public final void drawSkillMenu(Graphics g) {
      g.setColor(16367190);
      ++this.animTick;
      // Wraps animTick after 11, keeping animTick / 2 within the six bounceSteps.
      if (this.animTick > this.bounceSteps.length * 2 - 1) {
         this.animTick = 0;
      }

      if (this.menuMode == 0) {
         for(int index = 0; index < this.menuLabels.length; ++index) {
            // Each frame is 28 pixels apart starting at x 20, with the label centered 14 pixels
            // in; entry 3 sits at x 104 and its label at 118.
            g.drawImage(this.frameImage, 20 + index * 28, 220, 0);
            if (index == 1) {
               if (this.context.mainScreen.player.mana < this.skillCosts[this.context.mainScreen.player.kind2 - 1][0]) {
                  g.setColor(11757853);
               } else {
                  g.setColor(16367190);
               }

               g.drawString(this.menuLabels[index], 20 + index * 28 + 14, 225, 17);
            } else if (index == 2) {
               // Entries 2 and 3 are also dimmed while the hero is in state 2, 4 or 5, matching
               // the checks useSkill makes.
               if (this.context.mainScreen.player.pkState != 2 && this.context.mainScreen.player.pkState != 4 && this.context.mainScreen.player.pkState != 5 && this.context.mainScreen.player.mana >= this.skillCosts[this.context.mainScreen.player.kind2 - 1][3]) {
                  g.setColor(16367190);
               } else {
                  g.setColor(11757853);
               }

               g.drawString(this.menuLabels[index], 20 + index * 28 + 14, 225, 17);
            } else if (index == 3) {
               if (this.context.mainScreen.player.pkState != 2 && this.context.mainScreen.player.pkState != 4 && this.context.mainScreen.player.pkState != 5 && this.context.mainScreen.player.mana >= this.skillCosts[this.context.mainScreen.player.kind2 - 1][1]) {
                  g.setColor(16367190);
               } else {
                  g.setColor(11757853);
               }

               g.drawString(this.menuLabels[index], 20 + index * 28 + 14, 225, 17);
            } else if (index == 4) {
               if (this.context.mainScreen.player.mana < this.skillCosts[this.context.mainScreen.player.kind2 - 1][2]) {
                  g.setColor(11757853);
               } else {
                  g.setColor(16367190);
               }

               g.drawString(this.menuLabels[index], 20 + index * 28 + 14, 225, 17);
            } else if (index == 5) {
               // Calls hasMatchingItems every frame, so menuSlots stays in step with the bag while
               // the bar is shown.
               if (!this.hasMatchingItems()) {
                  g.setColor(11757853);
               } else {
                  g.setColor(16367190);
               }

               g.drawString(this.menuLabels[index], 20 + index * 28 + 14, 225, 17);
            } else {
               g.setColor(16367190);
               g.drawString(this.menuLabels[index], 20 + index * 28 + 14, 225, 17);
            }

            if (index == this.cursorIndex) {
               // The ring is a 23-pixel frame at column 23 * selectFrame; selectFrame rises on
               // even ticks and wraps at 3, so frames 0, 1 and 2 each last two draws.
               g.drawRegion(this.zhuanImage, 23 * this.selectFrame, 0, 23, 23, 0, 20 + index * 28 + 14, 224, 17);
               if (this.selectTick % 2 == 0) {
                  ++this.selectFrame;
               }

               ++this.selectTick;
               this.selectFrame = this.selectFrame == 3 ? 0 : this.selectFrame;
            }
         }
      } else if (this.menuMode == 1) {
         int row;
         // Shows four packed slots starting at scrollOffset, 29 pixels apart from y 88; a zero
         // type marks an empty slot, which is skipped.
         for(row = 0; row < 4; ++row) {
            if (this.menuSlots[(row + this.scrollOffset) * 4] != 0) {
               for(int entry = 0; entry < this.skillTable.length; ++entry) {
                  if (this.menuSlots[(row + this.scrollOffset) * 4] == Integer.parseInt(this.skillTable[entry][0])) {
                     // Item types 43 and 42 are always drawn as usable; other items need the job's
                     // column-4 mana.
                     if (this.menuSlots[(row + this.scrollOffset) * 4] != 43 && this.menuSlots[(row + this.scrollOffset) * 4] != 42) {
                        if (this.context.mainScreen.player.mana >= this.skillCosts[this.context.mainScreen.player.kind2 - 1][4]) {
                           g.setColor(16367190);
                           g.drawImage(this.buttonImages[1], GameConfig.screenWidth >> 1, 88 + 29 * row, 17);
                        } else {
                           g.setColor(11757853);
                           g.drawImage(this.buttonImages[0], GameConfig.screenWidth >> 1, 88 + 29 * row, 17);
                        }
                     } else {
                        g.setColor(16367190);
                        g.drawImage(this.buttonImages[1], GameConfig.screenWidth >> 1, 88 + 29 * row, 17);
                     }

                     // The name comes from the skillTable row stored in the slot's fourth int.
                     g.drawString(this.skillTable[this.menuSlots[(row + this.scrollOffset) * 4 + 3]][1], GameConfig.screenWidth >> 1, 88 + 29 * row + 5, 17);
                     break;
                  }
               }
            }

            if (row == this.cursorIndex) {
               // Arrows on both sides of the cursor row move in and out by the current bounce
               // step.
               g.drawImage(this.context.dialog.sliderImages[1], 50 + this.bounceSteps[this.animTick / 2], 88 + 29 * row + 10, 20);
               g.drawImage(this.context.dialog.sliderImages[0], GameConfig.screenWidth - 50 - this.bounceSteps[this.animTick / 2], 88 + 29 * row + 10, 24);
            }
         }

         // Scroll arrows appear above and below the list only when more than four items matched.
         if (this.matchedCount > 4) {
            row = 70 + this.bounceSteps[this.animTick / 2];
            g.drawImage(this.context.dialog.sliderImages[2], GameConfig.screenWidth >> 1, row, 17);
            g.drawImage(this.context.dialog.sliderImages[3], GameConfig.screenWidth >> 1, 222 - this.bounceSteps[this.animTick / 2], 33);
         }
      }

   }

   /**
    * Draws each fighter with its behind and front layers at anchorY + 47 and adds a state overlay,
    * then runs one step of the exchange animation.
    */
   public final void drawFighters(Graphics g) {
      for(int i = 0; i < this.fighters.size(); ++i) {
         PlayerCharacter fighter = (PlayerCharacter)this.fighters.elementAt(i);
         int[] layerTable = new int[]{44, 46, 48};
         int[] offsets = new int[2];
         SpriteRenderer.drawBehind(g, fighter, fighter.anchorX, fighter.anchorY + 47, layerTable, fighter.talismanId, true, this.context.mainScreen.itemEffects, offsets, offsets);
         int[] steps = new int[2];
         int[] anchor = new int[]{0, 47};
         fighter.paint(g, steps, anchor, true);
         SpriteRenderer.drawFront(g, fighter, fighter.anchorX, fighter.anchorY + 47, fighter.talismanId, this.context.mainScreen.itemEffects, offsets, offsets);
         // Fighters in state 5 or with `charging` set get overlay frames 4..6; those in state 3
         // get frames 0..2. The counters are shared, so with several such fighters they advance
         // once per fighter drawn.
         if (fighter.pkState != 5 && !fighter.charging) {
            if (fighter.pkState == 3) {
               g.drawRegion(this.personImage, this.personRegions[this.attackFrame][0], this.personRegions[this.attackFrame][1], this.personRegions[this.attackFrame][2], this.personRegions[this.attackFrame][3], 0, fighter.anchorX, fighter.anchorY, 17);
               ++this.attackFrame;
               if (this.attackFrame == 3) {
                  this.attackFrame = 0;
               }
            }
         } else {
            g.drawRegion(this.personImage, this.personRegions[this.hitFrame][0], this.personRegions[this.hitFrame][1], this.personRegions[this.hitFrame][2], this.personRegions[this.hitFrame][3], 0, fighter.anchorX, fighter.anchorY, 17);
            ++this.hitFrame;
            if (this.hitFrame == 7) {
               this.hitFrame = 4;
            }
         }
      }

      // Called from drawing, so the exchange animation advances one step per painted frame.
      this.resolveAttack();
   }

   /**
    * Returns the first fighter whose name matches the hero's, or null; drawHeroPanel and
    * updateTimers use the result directly, so the hero must be in `fighters` while the battle is
    * drawn.
    */
   public final PlayerCharacter getHero() {
      for(int i = 0; i < this.fighters.size(); ++i) {
         PlayerCharacter fighter = (PlayerCharacter)this.fighters.elementAt(i);
         if (fighter.name.equals(this.context.mainScreen.player.name)) {
            return fighter;
         }
      }

      return null;
   }

   /**
    * Draws the hero's head, level, hp and mana bars and their percentages at the bottom of the
    * screen.
    */
   public final void drawHeroPanel(Graphics g) {
      g.drawImage(this.context.dialog.headerImages[0], 12, 254, 20);
      this.context.dialog.drawHead(g, this.context.mainScreen.player.variant == 0 ? 1 : 12 + 3, 12 + 3, 254 + 3, 20 | 4, false);
      g.drawImage(this.context.dialog.headerImages[2], 24 + 18, 271 + 12, 0);
      this.drawNumber(g, this.context.mainScreen.player.level, this.context.dialog.numImage, 32 + 18, 283 + 7, false, true);
      // Hp comes from the hero's fighter entry, while mana comes from the player record out of
      // 1000.
      this.drawBar(g, 76, 280, 82, this.getHero().currentHp, this.getHero().baseMaxHp, true, false);
      this.drawBar(g, 76, 287, 82, this.context.mainScreen.player.mana, 1000, false, false);
      // The hp percentage is clamped to 1..100: 37 of 850 gives 4, and 0 hp still shows 1.
      this.drawNumber(g, Math.max(Math.min(this.getHero().currentHp * 100 / this.getHero().baseMaxHp, 100), 1), this.numberImage, 166, 279, true, false);
      // Mana 730 shows 730 * 100 / 1000 = 73.
      this.drawNumber(g, this.context.mainScreen.player.mana * 100 / 1000, this.numberImage, 166, 286, true, false);
      g.setColor(15979429);
      g.drawString(this.getHero().name, 76, 260, 0);
      // Key 42 toggles this list of every fighter's hp.
      if (this.showDebug) {
         for(int i = 0; i < this.fighters.size(); ++i) {
            PlayerCharacter fighter = (PlayerCharacter)this.fighters.elementAt(i);
            g.drawString(new StringBuffer(String.valueOf(fighter.name)).append(": ").append(fighter.currentHp).append("/").append(fighter.baseMaxHp).toString(), 20, 20 + 30 * i, 0);
         }
      }

   }

   /**
    * Draws nothing when max is 0, which keeps both fill formulas from dividing by zero.
    */
   public final void drawBar(Graphics g, int x, int y, int width, int value, int max, boolean teamColor, boolean gold) {
      if (max != 0) {
         if (gold) {
            g.setColor(14525053);
            g.drawRect(x, y, width + 1, 5);
            g.setColor(16705995);
            g.drawLine(x, y, x + width + 1, y);
            g.setColor(0);
            g.fillRect(x + 1, y + 1, width, 4);
            g.setColor(teamColor ? 10420995 : 23678);
            // The gold style fills from the right: width 66 with value 30 of 60 fills 33 pixels
            // starting at x + 34.
            g.fillRect(x + 1 + width - width * value / max, y + 1, width * value / max, 4);
         } else {
            // Other bars go through InventoryScreen.drawBar, with the team palette or the light
            // palette chosen by teamColor.
            InventoryScreen.drawBar(g, value, max, x, y, width, teamColor ? GameConfig.teamColors : GameConfig.teamColorsLight);
         }

      }
   }

   /**
    * Advances the timers before drawing, so the gauge matches this frame's state.
    */
   public final void drawHeader(Graphics g) {
      this.updateTimers();
      int width = this.pkImages[0].getWidth();
      int rightX = 139 + width;
      GameUtils.drawImageTransformed(g, this.pkImages[1], 11, 7, 0, Sprite.TRANS_ROT180);
      g.drawImage(this.pkImages[1], rightX, 7, 0);
      // Nine one-pixel rows, each 128 pixels wide, form the gauge track between the two end caps.
      int[] colors = new int[]{15785638, 0, 9009739, 2359809, 2359809, 2359809, 9009739, 0, 13745276};

      for(int row = 0; row < colors.length; ++row) {
         g.setColor(colors[row]);
         g.fillRect(11 + width, 9 + row, 128, 1);
      }

      g.setColor(14353669);
      // The gauge line starts at x 23, and its marker is placed 4 pixels left of the line's end.
      g.fillRect(23, 12, this.gaugeWidth, 1);
      g.drawImage(this.pkImages[3], 23 + this.gaugeWidth - 4, 4, 0);
   }

   /**
    * Charges the hero's mana for cost column `type` of job row `job` and returns whether it could.
    * The check uses the full cost, and buffs only lower the amount taken; if more than one
    * matching pair exists, the last one wins.
    */
   public final boolean consumeCost(int type, byte job) {
      PlayerCharacter player = this.context.mainScreen.player;
      int discount = 0;
      if (player.mana < this.skillCosts[job][type]) {
         return false;
      } else {
         int i;
         if (type == 3 && this.buffList != null) {
            for(i = 0; i < this.buffList.length / 2; ++i) {
               if (this.buffList[i * 2] == 25) {
                  // Buff 25 takes a percentage off column 3: a cost of 950 with a value of 10
                  // saves 95, so 855 is taken.
                  discount = this.skillCosts[job][type] * this.buffList[i * 2 + 1] / 100;
               }
            }
         }

         if (type == 4 && this.buffList != null) {
            for(i = 0; i < this.buffList.length / 2; ++i) {
               if (this.buffList[i * 2] == 50) {
                  // Buff 50 takes value * 25 percent off column 4: a cost of 850 with a value of 2
                  // saves 850 * 2 * 25 / 100 = 425.
                  discount = this.skillCosts[job][type] * this.buffList[i * 2 + 1] * 25 / 100;
               }
            }
         }

         player.mana -= this.skillCosts[job][type] - discount;
         return true;
      }
   }

   /**
    * Adds mana to the hero, capped at 1000, by source type and the hero's kind2. Types 0 and 1 are
    * the charge ticks from updateTimers, 2 is the free attack in useSkill, and 3 is being hit,
    * with `job` set to the attacker's kind2; types 3 and 4 add nothing when `job` is not 1..3, and
    * a kind2 outside 1..3 adds nothing.
    */
   public final void recoverEnergy(int type, byte job) {
      PlayerCharacter player = this.context.mainScreen.player;
      if (type == 0) {
         switch(player.kind2) {
         case 1:
            player.mana = Math.min(player.mana + 96, 1000);
            break;
         case 2:
            player.mana = Math.min(player.mana + 112, 1000);
            break;
         case 3:
            player.mana = Math.min(player.mana + 80, 1000);
         }
      } else if (type == 1) {
         switch(player.kind2) {
         case 1:
            player.mana = Math.min(player.mana + 192, 1000);
            break;
         case 2:
            player.mana = Math.min(player.mana + 224, 1000);
            break;
         case 3:
            player.mana = Math.min(player.mana + 160, 1000);
         }
      } else if (type == 2) {
         switch(player.kind2) {
         case 1:
            player.mana = Math.min(player.mana + 120, 1000);
            break;
         case 2:
            player.mana = Math.min(player.mana + 140, 1000);
            break;
         case 3:
            player.mana = Math.min(player.mana + 100, 1000);
         }
      } else if (type == 3) {
         if (job == 1) {
            switch(player.kind2) {
            case 1:
               player.mana = Math.min(player.mana + 60, 1000);
               break;
            case 2:
               player.mana = Math.min(player.mana + 84, 1000);
               break;
            case 3:
               player.mana = Math.min(player.mana + 40, 1000);
            }
         } else if (job == 2) {
            switch(player.kind2) {
            case 1:
               player.mana = Math.min(player.mana + 48, 1000);
               break;
            case 2:
               player.mana = Math.min(player.mana + 70, 1000);
               break;
            case 3:
               player.mana = Math.min(player.mana + 60, 1000);
            }
         } else if (job == 3) {
            switch(player.kind2) {
            case 1:
               player.mana = Math.min(player.mana + 72, 1000);
               break;
            case 2:
               player.mana = Math.min(player.mana + 56, 1000);
               break;
            case 3:
               player.mana = Math.min(player.mana + 50, 1000);
            }
         }
      } else if (type == 4) {
         if (job == 1) {
            switch(player.kind2) {
            case 1:
               player.mana = Math.min(player.mana + 240, 1000);
               break;
            case 2:
               player.mana = Math.min(player.mana + 336, 1000);
               break;
            case 3:
               player.mana = Math.min(player.mana + 160, 1000);
            }
         } else if (job == 2) {
            switch(player.kind2) {
            case 1:
               player.mana = Math.min(player.mana + 192, 1000);
               break;
            case 2:
               player.mana = Math.min(player.mana + 280, 1000);
               break;
            case 3:
               player.mana = Math.min(player.mana + 240, 1000);
            }
         } else if (job == 3) {
            switch(player.kind2) {
            case 1:
               player.mana = Math.min(player.mana + 288, 1000);
               break;
            case 2:
               player.mana = Math.min(player.mana + 224, 1000);
               break;
            case 3:
               player.mana = Math.min(player.mana + 200, 1000);
            }
         }
      }

   }

   /**
    * Called once per frame from drawHeader; it advances the countdown, starts queued exchanges,
    * runs mana regen and moves the gauge between phases 1 and 2.
    */
   public final void updateTimers() {
      if (this.phase != 0) {
         // A new exchange starts only when none is animating or showing texts and both halves of a
         // pair are queued.
         if (!this.fightRunning && !this.resolving && this.attackQueue.size() >= 2) {
            this.prepareAttack();
         }

         if (this.phase != 3) {
            long currentTime;
            // charging regains energy once per elapsed step
            if (this.getHero().pkState == 3 || this.getHero().pkState == 5) {
               currentTime = System.currentTimeMillis();
               // steps is whole seconds since startTime divided by chargeStep, so with chargeStep
               // 1, 2, 3... it reaches 1 at seconds 1, 2, 3...; raising chargeStep after each tick
               // gives one tick per second.
               int steps = (int)((currentTime - this.startTime) / 1000L / (long)this.chargeStep);
               if (steps == 1) {
                  if (this.getHero().pkState == 3) {
                     this.recoverEnergy(0, (byte)0);
                  } else {
                     this.recoverEnergy(1, (byte)0);
                  }

                  ++this.chargeStep;
               }
            }

            if (this.getHero().pkState == 2 || this.getHero().pkState == 4) {
               currentTime = System.currentTimeMillis();
               // In seal states the hero gains 48 mana each time exactly one second has passed
               // since the last tick, and the tick resets the stamp.
               if ((int)((currentTime - this.lastRegenTime) / 1000L) == 1) {
                  this.context.mainScreen.player.mana = Math.min(this.context.mainScreen.player.mana + 48, 1000);
                  this.lastRegenTime = System.currentTimeMillis();
               }
            }
         }

         if (this.phase == 1) {
            int effectiveCooldown = this.cooldown;
            if (this.buffList != null) {
               for(int i = 0; i < this.buffList.length / 2; ++i) {
                  // Buff 20 shortens and buff 66 lengthens the gauge, each by its value in
                  // seconds.
                  if (this.buffList[i * 2] == 20) {
                     effectiveCooldown -= this.buffList[i * 2 + 1];
                  }

                  if (this.buffList[i * 2] == 66) {
                     effectiveCooldown += this.buffList[i * 2 + 1];
                  }
               }
            }

            // Each pixel takes 1000 * seconds / 127 ms: 6 seconds gives 47 ms per pixel, so the
            // gauge passes 127 after about 6.0 seconds.
            this.gaugeWidth = (int)((System.currentTimeMillis() - this.phaseStartTime) / (long)(1000 * effectiveCooldown / 127));
            if (this.gaugeWidth > 127) {
               // A full gauge ends any charge the hero is holding, in either charge state.
               if (this.context.mainScreen.player.pkState == 3) {
                  this.context.sendString(192, "");
               }

               if (this.context.mainScreen.player.pkState == 5) {
                  this.context.sendString(192, "");
               }

               // If the hero has not chosen yet, the gauge holds in phase 2; otherwise it restarts
               // empty and reopens the action bar at its first entry.
               if (this.attackReady) {
                  this.phase = 2;
               } else {
                  this.phaseStartTime = System.currentTimeMillis();
                  this.gaugeWidth = 0;
                  this.menuMode = 0;
                  this.cursorIndex = 0;
                  this.attackReady = true;
               }
            }
         } else if (this.phase == 2 && !this.attackReady) {
            // Once the hero chooses while the gauge is held, a new gauge run starts at once.
            this.phase = 1;
            this.phaseStartTime = System.currentTimeMillis();
            this.gaugeWidth = 0;
            this.menuMode = 0;
            this.cursorIndex = 0;
            this.attackReady = true;
         }
      } else {
         // Counts down from 3 by elapsed whole seconds: 2400 ms gives 3 - 2 = 1, and reaching 0
         // opens phase 1 with the menu ready.
         this.countdownLeft = (int)(3L - (System.currentTimeMillis() - this.countdownStart) / 1000L);
         if (this.countdownLeft == 0) {
            this.phase = 1;
            this.chargeStep = 1;
            this.menuMode = 0;
            this.cursorIndex = 0;
            this.phaseStartTime = System.currentTimeMillis();
            this.attackReady = true;
         }
      }

   }

   /**
    * Draws each decimal digit from the dialog's number strip, where glyph d is the 5x6 cell at x 5
    * * d, advancing 6 pixels when tight and 7 otherwise; 73 tight puts digits at x and x + 6. The
    * optional suffix is the glyph at x 50.
    */
   public final void drawNumber(Graphics g, int number, Image sprite, int x, int y, boolean hasSuffix, boolean tight) {
      String text = String.valueOf(number);
      int offset = 0;

      for(int i = 0; i < text.length(); ++i) {
         int digit = text.charAt(i) - 48;
         g.drawRegion(this.context.dialog.numImage, 5 * digit, 0, 5, 6, 0, x + offset, y, 20);
         offset += tight ? 6 : 7;
      }

      if (hasSuffix) {
         g.drawRegion(this.context.dialog.numImage, 50, 0, 5, 6, 0, offset + x, y, 20);
      }

   }

   /**
    * Ignores input until onShow has run; the key is cleared after every handled frame.
    */
   public final void update() {
      if (!this.context.stateChanged) {
         return;
      }

      switch(this.context.stateCode) {
      case 80:
         this.handleKey();
      default:
      }

      this.resetKey();
   }

   /**
    * Sends the selected action against the fighter at viewIndex as
    * "target|00000000|code|playerTag", where code is 1..5 for bar entries 0..4. When consumeCost
    * or a state check fails, nothing is sent and attackReady stays true, so the hero may pick
    * again.
    */
   public final void useSkill() {
      PlayerCharacter hero = this.getHero();
      String targetKey = GameUtils.normalizeKey(((PlayerCharacter)this.fighters.elementAt(this.viewIndex)).name);
      switch(this.menuMode) {
      case 0:
         switch(this.cursorIndex) {
         case 0:
            // The basic attack is free and gives mana unless the target is in state 1 or 4.
            if (((PlayerCharacter)this.fighters.elementAt(this.viewIndex)).pkState != 1 && ((PlayerCharacter)this.fighters.elementAt(this.viewIndex)).pkState != 4) {
               this.recoverEnergy(2, (byte)0);
            }

            this.context.sendString(185, new StringBuffer(String.valueOf(targetKey)).append("|").append("00000000").append("|").append("1").append("|").append(this.context.mainScreen.player.playerTag).toString());
            this.attackReady = false;
            break;
         case 1:
            if (this.consumeCost(0, (byte)(hero.kind2 - 1))) {
               this.context.sendString(185, new StringBuffer(String.valueOf(targetKey)).append("|").append("00000000").append("|").append("2").append("|").append(this.context.mainScreen.player.playerTag).toString());
               this.attackReady = false;
            }
            break;
         case 2:
            if (hero.pkState != 2 && hero.pkState != 5 && hero.pkState != 4 && this.consumeCost(3, (byte)(hero.kind2 - 1))) {
               this.context.sendString(185, new StringBuffer(String.valueOf(targetKey)).append("|").append("00000000").append("|").append("3").append("|").append(this.context.mainScreen.player.playerTag).toString());
               this.attackReady = false;
            }
            break;
         case 3:
            if (hero.pkState != 2 && hero.pkState != 5 && hero.pkState != 4 && this.consumeCost(1, (byte)(hero.kind2 - 1))) {
               this.context.sendString(185, new StringBuffer(String.valueOf(targetKey)).append("|").append("00000000").append("|").append("4").append("|").append(this.context.mainScreen.player.playerTag).toString());
               this.attackReady = false;
            }
            break;
         case 4:
            if (this.consumeCost(2, (byte)(hero.kind2 - 1))) {
               this.context.sendString(185, new StringBuffer(String.valueOf(targetKey)).append("|").append("00000000").append("|").append("5").append("|").append(this.context.mainScreen.player.playerTag).toString());
               this.attackReady = false;
            }
            break;
         case 5:
            // Entry 5 switches to the item list only when at least one item matched.
            if (this.hasMatchingItems()) {
               this.menuMode = 1;
               this.cursorIndex = 0;
            }
            break;
         case 6:
            try {
               // Entry 6 sends three requests 100 ms apart, sleeping on the calling thread between
               // them.
               this.context.sendString(187, "");
               Thread.sleep(100L);
               this.context.sendString(57, "");
               Thread.sleep(100L);
               this.context.sendString(191, "");
            } catch (InterruptedException e) {
               InterruptedException exception = e;
               e.printStackTrace();
            }
         }
         break;
      case 1:
         // The selected slot is cursor row plus scroll offset, and it needs a positive count.
         if (this.menuSlots[(this.cursorIndex + this.scrollOffset) * 4 + 2] > 0) {
            ItemTemplate[] items;
            // Types 43 and 42 are used without mana; other items need column 4 of the job's costs
            // before the stack is reduced.
            if (this.menuSlots[(this.cursorIndex + this.scrollOffset) * 4] == 43 || this.menuSlots[(this.cursorIndex + this.scrollOffset) * 4] == 42) {
               items = this.context.mainScreen.player.bagItems;
               items[this.menuSlots[(this.cursorIndex + this.scrollOffset) * 4 + 1]].stackSize--;
               this.context.mainScreen.player.bagItems = items;
               // An emptied stack asks for a fresh bag list with type 321 and body "2".
               if (items[this.menuSlots[(this.cursorIndex + this.scrollOffset) * 4 + 1]].stackSize == 0) {
                  this.context.sendString(321, "2");
               }

               // The server is told which item type was used, with the type id string from
               // skillTable.
               this.context.sendString(58, this.skillTable[this.menuSlots[(this.cursorIndex + this.scrollOffset) * 4 + 3]][0]);
               this.attackReady = false;
            } else if (this.consumeCost(4, (byte)(hero.kind2 - 1))) {
               items = this.context.mainScreen.player.bagItems;
               items[this.menuSlots[(this.cursorIndex + this.scrollOffset) * 4 + 1]].stackSize--;
               this.context.mainScreen.player.bagItems = items;
               if (items[this.menuSlots[(this.cursorIndex + this.scrollOffset) * 4 + 1]].stackSize == 0) {
                  this.context.sendString(321, "2");
               }

               this.context.sendString(58, this.skillTable[this.menuSlots[(this.cursorIndex + this.scrollOffset) * 4 + 3]][0]);
               this.attackReady = false;
            }
         }
      }

   }

   /**
    * Key 42 toggles the debug list and key -7 backs out of the item list. Menu keys work only
    * while the hero may choose in phase 1 or 2 and is not knocked out; in phase 3 the select key
    * leaves once the result dialog is shown.
    */
   public final void handleKey() {
      if (this.key == 42) {
         this.showDebug = !this.showDebug;
      }

      if (this.key == -7) {
         if (this.menuMode > 1) {
            this.menuMode = 1;
            this.cursorIndex = 0;
         } else if (this.menuMode == 1) {
            this.menuMode = 0;
            this.cursorIndex = 0;
         }
      }

      if ((this.phase == 1 || this.phase == 2) && this.attackReady) {
         if (this.finished) {
            return;
         }

         // In the action bar, left and right wrap over the seven entries 0..6.
         if (this.context.isLeftKey(this.key)) {
            if (this.menuMode == 0) {
               if (this.cursorIndex == 0) {
                  this.cursorIndex = 5 + 1;
               } else {
                  --this.cursorIndex;
               }

               return;
            }
         } else if (this.context.isRightKey(this.key)) {
            if (this.menuMode == 0) {
               if (this.cursorIndex == 5 + 1) {
                  this.cursorIndex = 0;
               } else {
                  ++this.cursorIndex;
               }

               return;
            }
         } else if (this.context.isUpKey(this.key)) {
            // Up moves the cursor in either mode; at the top row of a long item list it scrolls,
            // wrapping from the first item to the last page.
            if (this.cursorIndex != 0) {
               --this.cursorIndex;
               return;
            }

            if (this.menuMode == 1 && this.matchedCount > 4) {
               if (this.scrollOffset == 0) {
                  // With 6 matches, pressing up at offset 0 and row 0 jumps to offset 2 and row 3,
                  // showing the last four items.
                  this.scrollOffset = this.matchedCount - 4;
                  this.cursorIndex = 3;
               } else {
                  this.scrollOffset = Math.max(0, this.scrollOffset - 1);
               }

               return;
            }

            if (this.menuMode == 1) {
               this.cursorIndex = this.matchedCount - 1;
               return;
            }
         } else if (this.context.isDownKey(this.key)) {
            if (this.menuMode == 1) {
               // Down at the bottom row scrolls one item, or wraps to the top once the last page
               // is showing.
               if (this.cursorIndex == 3) {
                  if (this.scrollOffset == this.matchedCount - 4) {
                     this.scrollOffset = 0;
                     this.cursorIndex = 0;
                     return;
                  }

                  this.scrollOffset = Math.min(this.matchedCount - 4, this.scrollOffset + 1);
                  return;
               }

               if (this.cursorIndex == this.matchedCount - 1) {
                  this.cursorIndex = 0;
               } else {
                  // In a short list, down moves to the next row and wraps from the last item to
                  // row 0.
                  this.cursorIndex = Math.min(this.cursorIndex + 1, this.matchedCount - 1);
               }

               return;
            }
         } else if (this.key == -5 || this.key == '5') {
            this.useSkill();
            return;
         }
      }

      if (this.phase == 3 && this.display.hasHero && this.context.isSelectKey(this.key)) {
         // Sends 57 and then 191; the 191 reply is handled in handlePacket, which returns the hero
         // to the city.
         this.context.sendString(57, "");
         this.context.sendString(191, "");
      }

   }

   /**
    * Advances the front attacker/defender pair by one frame. When the attacker's animation ends,
    * both fighters are reset, damage is applied, and the pair is popped; `resolving` then hands
    * off to drawFloatTexts. It also ends the battle once packet 189 has arrived and nothing is
    * playing.
    */
   public final void resolveAttack() {
      if (this.fightRunning && this.attackQueue.size() > 0) {
         if (this.resolving) {
            return;
         }

         PlayerCharacter attacker = (PlayerCharacter)this.attackQueue.elementAt(0);
         PlayerCharacter defender = (PlayerCharacter)this.attackQueue.elementAt(1);
         if (((String)attacker.actionQueue.elementAt(0)).equals("0")) {
            // attackStep is compared with the key's value, 0, so one step from attackFrames plays
            // before the exchange finishes.
            if (this.attackStep <= Integer.parseInt((String)attacker.actionQueue.elementAt(0))) {
               // Sets both animations once per step; the defender's hurt animation is rewound
               // whenever it ends so it repeats until the attacker finishes.
               if (this.stepReady) {
                  attacker.setAction(this.attackFrames[this.attackStep]);
                  defender.setAction(5);
                  this.stepReady = false;
               }

               if (defender.animationDone) {
                  defender.frameTick = 0;
                  defender.actionFrame = 0;
               }

               if (attacker.animationDone) {
                  ++this.attackStep;
                  this.stepReady = true;
               }
            } else {
               this.attackStep = 0;
               attacker.actionQueue.removeElementAt(0);
               // The attacker returns to its side's home spot, x 43 y 116 on the left and x 200 y
               // 110 on the right.
               if (attacker.leftSide) {
                  attacker.setPosition(43, 116);
               } else {
                  attacker.setPosition(200, 110);
               }

               attacker.frameTick = 0;
               attacker.actionFrame = 0;
               // A defender marked by packet 186 plays action 8 instead of returning to idle; if
               // it is the hero, `finished` makes the result a defeat.
               if (defender.knockedOut) {
                  if (defender.name.equals(this.context.mainScreen.player.name)) {
                     this.finished = true;
                  }

                  defender.setAction(8);
               } else {
                  defender.frameTick = 0;
                  defender.actionFrame = 0;
               }

               // A hero who is hit gains mana based on the attacker's kind2.
               if (defender.name.equals(this.context.mainScreen.player.name)) {
                  this.recoverEnergy(3, attacker.kind2);
               }

               // Both fighters lose their own damage field, clamped at 0; prepareAttack has
               // already multiplied the defender's damage for effect 74.
               defender.currentHp = Math.max(0, defender.currentHp - defender.damage);
               attacker.currentHp = Math.max(0, attacker.currentHp - attacker.damage);
               this.attackQueue.removeElementAt(0);
               this.attackQueue.removeElementAt(0);
               this.resolving = true;
               this.fightRunning = false;
            }
         } else if (((String)attacker.actionQueue.elementAt(0)).equals("2")) {
            // Key "2" plays action 21, and the defender's hurt animation starts when the attacker
            // reaches frame 13.
            attacker.setAction(21);
            if (attacker.actionFrame == 13) {
               defender.setAction(5);
            }

            if (attacker.animationDone) {
               attacker.actionQueue.removeElementAt(0);
               if (attacker.leftSide) {
                  attacker.setPosition(43, 116);
               } else {
                  attacker.setPosition(200, 110);
               }

               attacker.frameTick = 0;
               attacker.actionFrame = 0;
               if (defender.knockedOut) {
                  if (defender.name.equals(this.context.mainScreen.player.name)) {
                     this.finished = true;
                  }

                  defender.setAction(8);
               } else {
                  defender.frameTick = 0;
                  defender.actionFrame = 0;
               }

               if (defender.name.equals(this.context.mainScreen.player.name)) {
                  this.recoverEnergy(3, attacker.kind2);
               }

               defender.currentHp = Math.max(0, defender.currentHp - defender.damage);
               attacker.currentHp = Math.max(0, attacker.currentHp - attacker.damage);
               this.attackQueue.removeElementAt(0);
               this.attackQueue.removeElementAt(0);
               this.resolving = true;
               this.fightRunning = false;
            }
         }
      }

      if (this.messagePending && !this.resolving && !this.fightRunning) {
         this.phase = 3;
         // The hero wins unless the hero was knocked out.
         this.victory = !this.finished;
         this.showDialog(this.statusTexts, true, 114);
      }

   }

   /**
    * Keeps at most one result dialog: any selected entry is removed from the display before a new
    * popup centered at (screen center, y) with 130-wide items is added; `primary` picks style 0,
    * otherwise 1.
    */
   public final void showDialog(String[] messages, boolean primary, int y) {
      if (this.display.hasHero) {
         this.display.removeAt(this.display.selectedIndex);
      }

      OptionPopup dialog;
      (dialog = this.context.dialog.newDialog("", primary ? 0 : 1, GameConfig.screenWidth >> 1, y, 17)).setItems(messages, 130);
      this.display.add(dialog);
   }

   /**
    * While `resolving`, plays floatTexts front to back, each for ten frames, and then clears
    * `resolving`; otherwise it floats each fighter's pending heal number. Strings starting with
    * '=' are the markers prepareAttack adds and are drawn as effect sprites, "0" gets its own
    * sprite pair, and any other entry is parsed and drawn as a rising number.
    */
   public final void drawFloatTexts(Graphics g) {
      if (this.resolving) {
         if (this.floatTexts.size() > 0) {
            if (this.floatOffset < 40) {
               if (((String)this.floatTexts.elementAt(0)).substring(0, 1).equals("=")) {
                  if (((String)this.floatTexts.elementAt(0)).substring(1).equals("\u9632")) {
                     // Two-frame markers switch sprite rows when floatOffset reaches 20.
                     if (this.floatOffset < 20) {
                        g.drawRegion(this.effectImage, this.effectRegions[0][0], this.effectRegions[0][1], this.effectRegions[0][2], this.effectRegions[0][3], 0, this.toX, this.toY - 40, 17);
                     } else if (this.floatOffset < 40) {
                        g.drawRegion(this.effectImage, this.effectRegions[1][0], this.effectRegions[1][1], this.effectRegions[1][2], this.effectRegions[1][3], 0, this.toX, this.toY - 40, 17);
                     }
                  } else if (((String)this.floatTexts.elementAt(0)).substring(1).equals("\u7834")) {
                     if (this.floatOffset < 20) {
                        g.drawRegion(this.effectImage, this.effectRegions[4][0], this.effectRegions[4][1], this.effectRegions[4][2], this.effectRegions[4][3], 0, this.toX, this.toY - 40, 17);
                     } else if (this.floatOffset < 40) {
                        g.drawRegion(this.effectImage, this.effectRegions[5][0], this.effectRegions[5][1], this.effectRegions[5][2], this.effectRegions[5][3], 0, this.toX, this.toY - 40, 17);
                     }
                  } else if (((String)this.floatTexts.elementAt(0)).substring(1).equals("\u5c01")) {
                     // This marker builds up: region 8 appears after the first frame, then region
                     // 9 is drawn again once floatOffset passes 15 and 30.
                     if (this.floatOffset > 0) {
                        g.drawRegion(this.effectImage, this.effectRegions[8][0], this.effectRegions[8][1], this.effectRegions[8][2], this.effectRegions[8][3], 0, this.toX, this.toY - 40, 17);
                     }

                     if (this.floatOffset > 15) {
                        g.drawRegion(this.effectImage, this.effectRegions[9][0], this.effectRegions[9][1], this.effectRegions[9][2], this.effectRegions[9][3], 0, this.toX, this.toY - 40, 17);
                     }

                     if (this.floatOffset > 30) {
                        g.drawRegion(this.effectImage, this.effectRegions[9][0], this.effectRegions[9][1], this.effectRegions[9][2], this.effectRegions[9][3], 0, this.toX, this.toY - 40, 17);
                     }
                  }
               } else if (((String)this.floatTexts.elementAt(0)).equals("0")) {
                  if (this.floatOffset < 20) {
                     g.drawRegion(this.effectImage, this.effectRegions[6][0], this.effectRegions[6][1], this.effectRegions[6][2], this.effectRegions[6][3], 0, this.toX, this.toY - 40, 17);
                  } else if (this.floatOffset < 40) {
                     g.drawRegion(this.effectImage, this.effectRegions[7][0], this.effectRegions[7][1], this.effectRegions[7][2], this.effectRegions[7][3], 0, this.toX, this.toY - 40, 17);
                  }
               } else {
                  // The number rises with floatOffset; a text that is neither a marker nor a
                  // number would throw here.
                  GameUtils.drawNumber(g, this.digitImage, Integer.parseInt((String)this.floatTexts.elementAt(0)), 0, 38, 11, 10, this.toX, this.toY - 40 - this.floatOffset, 17, false);
               }

               // The attacker's self-damage and lifesteal are drawn with every entry, not only the
               // first.
               if (this.subDamage != 0) {
                  GameUtils.drawNumber(g, this.digitImage, this.subDamage, 0, 38, 11, 10, this.fromX, this.fromY - 40 - this.floatOffset, 17, false);
               }

               if (this.lifestealAmount != 0) {
                  GameUtils.drawNumber(g, this.digitImage, this.lifestealAmount, 0, 28, 11, 10, this.fromX, this.fromY - 40 - this.floatOffset, 17, false);
               }

               this.floatOffset += 4;
            } else {
               // Dropping the entry also clears the side numbers, so they show only with the first
               // text of an exchange.
               this.floatTexts.removeElementAt(0);
               this.floatOffset = 0;
               this.subDamage = 0;
               this.lifestealAmount = 0;
            }
         } else {
            // With the list empty, the next queued pair may start in updateTimers.
            this.resolving = false;
         }
      } else {
         for(int i = 0; i < this.fighters.size(); ++i) {
            PlayerCharacter fighter = (PlayerCharacter)this.fighters.elementAt(i);
            if (fighter.healShowing) {
               int x = fighter.anchorX;
               int y = fighter.anchorY;
               if (fighter.healOffset < 40) {
                  // Heal numbers rise 40 pixels from 10 pixels right of the fighter's anchor, then
                  // healShowing and the offsets reset.
                  GameUtils.drawNumber(g, this.digitImage, fighter.healAmount, 0, 28, 11, 10, fighter.leftSide ? x + 10 : x + 10, y - 40 - fighter.healOffset, 17, false);
                  fighter.healOffset += 4;
               } else {
                  fighter.healShowing = false;
                  fighter.healOffset = 0;
                  fighter.healAmount = 0;
               }
            }
         }
      }

   }

   /**
    * Finds key among the even positions of a flat id/value array and returns its position, so the
    * value is at position + 1: in {74, 3, 23, 10}, key 23 returns 2. Null or a missing key returns
    * -1.
    */
   public final int indexOfKey(int[] pairs, int key) {
      if (pairs != null) {
         for(int i = 0; i < pairs.length / 2; ++i) {
            if (pairs[i * 2] == key) {
               return i * 2;
            }
         }

         return -1;
      } else {
         return -1;
      }
   }

   /**
    * Starts the exchange for the front pair: it remembers both anchors, moves the attacker beside
    * the defender, fills the defender's hitTexts, applies lifesteal, and sets fightRunning so
    * resolveAttack animates the pair.
    */
   public final void prepareAttack() {
      PlayerCharacter attacker = (PlayerCharacter)this.attackQueue.elementAt(0);
      PlayerCharacter defender = (PlayerCharacter)this.attackQueue.elementAt(1);
      this.fromX = attacker.anchorX;
      this.fromY = attacker.anchorY;
      if (attacker.leftSide) {
         // Left-side attackers step in to x 140 and right-side ones to x 60, at the defender's
         // height.
         attacker.setPosition(140, defender.anchorY);
      } else {
         attacker.setPosition(60, defender.anchorY);
      }

      this.toX = defender.anchorX;
      this.toY = defender.anchorY;
      int index;
      // effect 74 repeats the hit several times
      if ((index = this.indexOfKey(defender.effects, 74)) != -1) {
         // With damage 40 and 3 hits, three "40" texts are queued and the damage becomes 120,
         // which resolveAttack then subtracts.
         int hits = defender.effects[index + 1];

         while(hits-- > 0) {
            defender.hitTexts.addElement(Integer.toString(defender.damage));
         }

         defender.damage *= defender.effects[index + 1];
      } else if (defender.pkState != 1 && defender.pkState != 4) {
         if (defender.pkState == 6) {
            defender.hitTexts.addElement("=\u7834");
            defender.hitTexts.addElement(Integer.toString(defender.damage));
         } else if (defender.pkState == 2 && defender.sealed) {
            defender.hitTexts.addElement("=\u5c01");
         } else {
            defender.hitTexts.addElement(Integer.toString(defender.damage));
         }
      } else {
         defender.hitTexts.addElement("=\u9632");
         defender.hitTexts.addElement(Integer.toString(defender.damage));
      }

      // effect 23 heals the attacker by a percentage of the damage dealt
      if ((index = this.indexOfKey(attacker.effects, 23)) != -1) {
         int percent = attacker.effects[index + 1];
         // Lifesteal uses the damage after any multi-hit: 120 damage at 10 percent heals the
         // attacker by 12, capped at baseMaxHp.
         attacker.healAmount = defender.damage * percent / 100;
         attacker.currentHp = Math.min(attacker.currentHp + attacker.healAmount, attacker.baseMaxHp);
      }

      // `index` still holds the effect-23 lookup here, so the number is shown only when that
      // effect is present.
      this.lifestealAmount = index != -1 ? attacker.healAmount : 0;
      // The same Vector as the defender's hitTexts, so the texts are consumed from the fighter as
      // they are shown.
      this.floatTexts = defender.hitTexts;
      this.subDamage = attacker.damage;
      this.fightRunning = true;
   }

   /**
    * -100 is the no-key value; handleKey does not act on it, so a press is handled in only one
    * frame.
    */
   public final void resetKey() {
      this.key = -100;
   }
}
