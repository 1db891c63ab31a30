/*
 * Runs one mission room of the game: server packets fill in the room piece by piece, then a
 * per-tick loop plays out the fight and its scripted events. handlePacket receives replies in a
 * chain (spawn counts, enemy types one at a time, the monster list, pickups, NPCs, events, tile
 * pages, signs), and each step sets one of the nine checklist flags and usually sends the request
 * for the next step. While any flag is false, onShow calls updateBattle, which waits, then loads
 * the SpriteRenderer one queued item per call and finally sets game.stateChanged so that tick and
 * paint switch to the live battle. tick handles input, collisions between hero, allies, monsters
 * and traps, the MissionEvent triggers and their effects, monster spawning and the sync packets
 * for the server and teammates, while paint draws the scene and HUD. The mode field picks the
 * variant: 2, 3, and 4 or 5 follow different packet paths and rules.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MissionScreen extends BaseScreen {

    /**
     * Incremented once per monster in updateAllMonsters on the tick its hp first reaches 0 or
     * below; every fifth kill (5, 10, 15...) sets flashTimer to 12 so drawCounterBadge shows the
     * total for 12 frames.
     */
    public int killCount = 0;
    /**
     * Id of the enemy type whose details were last requested with packet 37. parseEnemyInfo sets
     * it back to 0 once every type in enemyTypes is loaded, and the type 37 handler reads that 0
     * as the signal to mark checklist[0] and ask for the monster list.
     */
    private int currentEnemyKey = 0;
    /**
     * Maps the decimal string of an enemy type id to its EnemyInfo. parseSpawnInfo puts an empty
     * entry per type, parseEnemyInfo fills each one in, and applyEnemyType copies the stats into
     * monsters.
     */
    private Hashtable enemyTypes;
    /**
     * Milliseconds to wait before spawnIfNeeded looks at the monster count again; it drops by
     * GameConfig.cellSize per tick while positive.
     */
    private int spawnCooldown = 0;
    /**
     * Number of monsters created from the last enemy list packet; onEnemyList zeroes it before
     * counting.
     */
    private int spawnedCount = 0;
    private int maxNearby = 0;              // 同屏最大怪物数
    /**
     * Starts at 500 and is capped at 1000 in applyKillReward. Event triggers 3 and 4 compare it
     * against limits that parseEvents multiplies by 10, and drawTaskStatus shows it divided by 10.
     */
    private int morale = 500;               // 士气
    /**
     * Index of the dialog line now shown. drawHints puts the portrait on the left for even steps
     * and on the right for odd ones.
     */
    private int dialogStep = 0;
    /**
     * Kept between 0 and 100: mode 2 kills raise it and updateBattle zeroes it on each room load.
     * drawBattleTimer draws it as a bar and triggers 5 and 6 compare against it.
     */
    private int rage = 0;
    /**
     * Whole seconds left on a running timed event, written by updateEvents; drawTaskStatus shows
     * the countdown line only while it is above zero.
     */
    private int countdownSec = 0;
    /**
     * Slot 0 sums the morale gained from kills; slot 1 is set to 15 by the first kill that finds
     * it at 0.
     */
    private int[] rewardAccum = new int[2];

    /**
     * Order matters: handleMenuChoice and handleMenuKeys switch on the position of the selected
     * text in this array, not on its row in the menu. 0 opens the task screen, 1 the character
     * screen, 2 the team screen, 3 asks before stopping the game and 4 asks before abandoning the
     * task.
     */
    private final String[] menuLabels = {"\u4efb\u52a1\u63cf\u8ff0", "\u4eba\u7269\u4fe1\u606f", "\u961f\u4f0d\u72b6\u6001",
            "\u9000\u51fa\u6e38\u620f", "\u653e\u5f03\u4efb\u52a1"};

    /**
     * Counts down in checkRevive by GameConfig.cellSize per call while the hero is at 0 hp; the
     * revive prompt shows only while it is positive, so it bounds how long the player has to
     * accept.
     */
    private int reviveTimer = 10 * 1000;    // 复活面板倒计时
    /**
     * Selects the key handler in update: 0 normal play and menu through handleMenuKeys, 1 a dialog
     * through handleDialogEnd, 2 the revive prompt through handleReviveKeys.
     */
    public byte battleState = 0;
    public SpriteRenderer battle;
    private PlayerData hero;                // 主角数据
    private boolean showDebug = false;      // 是否开启调试信息
    /**
     * Set once checkObjectives has sent packet 21 for the current entry attempt, so it is sent a
     * single time until the flag is cleared again.
     */
    public boolean sentStatus = false;
    /**
     * True while the room has a trigger 5 or 6 event waiting; drawBattleTimer draws the rage bar
     * only then, and updateEvents clears it when such an event fires.
     */
    private boolean eventPending = false;
    /**
     * Set by event effect 1; finishIfDone then waits until every dead monster has been reported
     * and sent before calling reportQuestResult once.
     */
    private boolean finishPending = false;
    /**
     * Monster whose name, level and hp bar drawTargetBar shows. updateAllMonsters replaces it only
     * with a monster of higher kind2, and drawTargetBar clears it when tipTimer runs out.
     */
    private MonsterAi focusMonster;
    private Behavior talkingNpc;            // 对话用NPC
    /**
     * Topmost avatar returned by battle.drawAvatars during paint; selectNpc turns it into
     * talkingNpc.
     */
    private PlayerCharacter topSprite;
    /**
     * Fourteen slots indexed by stage id, loaded by drawIntroBanner on first use and dropped with
     * introStages.
     */
    private Image[] missionIcons;
    private Image[] killIcons;
    private Image[] slotIcons;
    /**
     * Stage ids of the end-of-fight banner. While non-null, movement keys and the menu key are
     * ignored and the task status and rage bar are hidden.
     */
    private int[] introStages;
    /**
     * Room layout string for mode 3 from packet 61, two digits per cell; an empty string means it
     * has not been fetched yet, which the type 40 and 62 handlers use to decide whether to request
     * it.
     */
    private String targetCode = "";
    /**
     * Pickups of the quest item taken during the current tick; tick sends the count to teammates
     * with packet 357 and zeroes it before the next sprite pass.
     */
    private int pendingHits = 0;
    /**
     * Frame counter for drawIntroBanner; each caller that sets introStages zeroes it first so the
     * icons appear from the start.
     */
    private int introTimer = 0;
    /**
     * Nine loading flags set by the packet chain. updateBattle will not build the room until every
     * one is true, and drawObjectiveList highlights the line of each flag that is set.
     */
    private boolean[] checklist = new boolean[9];
    /**
     * A null value stops spawnIfNeeded from adding monsters; event effect 13 sets it to null for
     * that reason.
     */
    private int[][] spawnQuota;             // 敌人编号|待生成数量
    /**
     * Live MissionEvent objects. runEventAction removes each one after it fires, so an event runs
     * at most once; packet 354 replaces room events but keeps global ones and timers.
     */
    private Vector events;
    /**
     * Pickups whose visible field was 0; event effect 9 moves the matching ones into battle.items,
     * where they can be collected.
     */
    private Vector hiddenPickups;
    /**
     * Monsters the hero damaged during a monster pass, each listed once; reportPlayerState sends
     * them in packet 388 and empties the list every tick.
     */
    private Vector hitMonsters;
    /**
     * Monsters whose death pose has finished, waiting for reportKills to send their ids in packet
     * 39; finishIfDone waits for it to be empty.
     */
    private Vector deadMonsters;
    private String[][] dialogSteps;         // 对话列表
    /**
     * Frames the current combo count has been drawn with big digits; drawComboBanner uses big
     * digits while it is below 3.
     */
    private int comboHits = 0;
    /**
     * Frames since the last hit, counting up to 50; the combo banner shows while it is below 50,
     * and startComboTimer uses 50 to tell a new chain from a continuing one.
     */
    private int comboTicks = 50;
    /**
     * Hits in the current chain; startComboTimer restarts it at 1 when the previous chain has
     * expired.
     */
    private int comboCount = 0;
    /**
     * Milliseconds left to show focusMonster; each new or replaced focus sets it back to 2000.
     */
    private int tipTimer = 2 * 1000;
    /**
     * Frames left for drawCounterBadge, which decrements it once per frame drawn.
     */
    private int flashTimer = 0;
    /**
     * Milliseconds before the hero leaves the room. drawExitCountdown counts it down, shows whole
     * seconds when the task is completed, and triggers the exit when it reaches 0 or below.
     */
    private int endTimer = 0;
    private Image comboImage;
    /**
     * Tile paging for the room: [0] next page number to request with packet 34, [1] total tiles
     * from the room header, [2] tiles received so far. drawObjectiveList shows [2]/8 of [1]/8, so
     * 40 of 160 reads 5/20.
     */
    private int[] statCounters = new int[3];
    /**
     * Both set to the number of enemy types in parseSpawnInfo; slot 0 drops by one per enemy type
     * packet received.
     */
    private int[] spawnCounters = new int[2];
    /**
     * Selects the mission variant; 2, 3, 4 and 5 are compared against throughout, and resetState
     * leaves it unchanged.
     */
    public int mode = 2;
    /**
     * Set by drawBuffIcons and read by drawTargetBar and drawComboBanner. Those two paint
     * earlier in the frame, so they use the previous frame's value, which is 0 on the very first
     * frame.
     */
    private int hudBaseY = 0;
    /**
     * Frames spent walking since the last position was sent in the team modes; once it passes
     * GameConfig.margin reportPlayerState sends again and zeroes it.
     */
    private int dmgTickCounter = 0;
    /**
     * Cleared when a packet 22 for the hero arrives without missionDone set; checkObjectives then
     * resends packet 21 to re-enter the room.
     */
    private boolean canAct = true;
    /**
     * Set before packet 22 is sent to leave, so the type 22 reply is treated as a finished exit
     * rather than a refused entry.
     */
    public boolean missionDone = false;
    /**
     * When true drawHints draws a fixed portrait beside the help dialog opened by openHelpDialog;
     * startDialog clears it for NPC talk.
     */
    private boolean showCityIcon = false;
    /**
     * Last hero action seen at frame 0 in modes 4 and 5, so reportPlayerState sends only when the
     * action changes.
     */
    private int lastAction = 0;
    private Vector floatTexts;
    private Vector damageTexts;
    private Vector effects;
    /**
     * Sent in packet 358 by reportHeroInfo and then cleared, so each sync reports only a hit made
     * since the previous one.
     */
    private String lastHitName = "";        // 最近攻击的怪物编号
    /**
     * Copy of the position, action and monster id sent by the last packet 358.
     */
    private int[] lastHitData = new int[4];
    /**
     * Loaded by onShow when the map screen opens; drawMapSelect indexes it with the map numbers
     * from battle.exits.
     */
    private String[] mapNames;              // 地点名称定义
    /**
     * Frames left to show the energy counter after a coin trail finishes; each finished trail sets
     * it back to 15.
     */
    private int effectTimer = 0;
    /**
     * From the spawn packet. When false, the client skips requesting pickups from the server and
     * instead feeds handlePacket a local packet of type 40 whose payload after the six-character
     * tag is empty.
     */
    private boolean systemFlag = true;
    /**
     * From the spawn packet. When false the NPC list is cleared and its checklist step is marked
     * done, so no packet 24 is sent.
     */
    private boolean joinable = true;
    /**
     * Cycles 0..10 in drawBuffIcons; icons about to expire are drawn only while it is above 5,
     * which makes them blink.
     */
    private int animTick = 0;
    /**
     * Milliseconds since the last packet 358; reportHeroInfo sends at 5000 and only while the hero
     * has team members.
     */
    private int syncTimer = 0;
    /**
     * Milliseconds since the last kill report; reportKills sends at most once per 500 ms, and the
     * timer stays past 500 until a kill is waiting so that one goes out at once.
     */
    private int killSyncTimer = 0;

    /**
     * Everything created here lives as long as the screen: resetState empties the vectors and
     * enemyTypes instead of replacing them, and the kill, combo and slot images are loaded only
     * once.
     */
    public MissionScreen(GameCanvas game) {
        this.game = game;
        battle = new SpriteRenderer(this.game);
        // The camera is moved explicitly each tick by battle.centerOn(hero).
        battle.autoScroll = false;
        hero = this.game.mainScreen.player;
        // display is the game's shared widget list, so the menus and dialogs added here replace
        // whatever another screen left in it.
        display = this.game.assets;
        events = new Vector();
        floatTexts = new Vector();
        hiddenPickups = new Vector();
        damageTexts = new Vector();
        effects = new Vector();
        hitMonsters = new Vector();
        deadMonsters = new Vector();
        enemyTypes = new Hashtable();
        killIcons = GameUtils.loadImages("/img/mission/kill", 2);
        comboImage = GameUtils.loadImage("/img/mission/combo.png");
        slotIcons = GameUtils.loadImages("/img/mission/icon", 3);
    }

    /**
     * Puts the screen back to its starting values before or after a mission. The packet chain,
     * checklist and spawn data all restart from empty; fields not touched here, such as mode,
     * systemFlag, joinable and the effects list, keep their values.
     */
    public final void resetState() {
        missionDone = false;
        canAct = true;
        killCount = 0;
        currentEnemyKey = 0;
        enemyTypes.clear();
        spawnCooldown = 0;
        spawnedCount = 0;
        // maxNearby goes to 10 here; a spawn packet with enemies later replaces it with the
        // server's limit.
        maxNearby = 10;
        morale = 500;
        dialogStep = 0;
        rage = 0;
        countdownSec = 0;
        // A new array rather than zeroed slots.
        rewardAccum = new int[2];
        battleState = 0;
        // Drops the loaded room so the next updateBattle run starts the load queue from scratch.
        battle.unload();
        showDebug = false;
        sentStatus = false;
        eventPending = false;
        focusMonster = null;
        talkingNpc = null;
        topSprite = null;
        introTimer = 0;
        missionIcons = null;
        introStages = null;
        for (int idx = 0; idx < checklist.length; idx++) {
            checklist[idx] = false;
        }
        spawnQuota = null;
        events.removeAllElements();
        hiddenPickups.removeAllElements();
        hitMonsters.removeAllElements();
        damageTexts.removeAllElements();
        floatTexts.removeAllElements();
        deadMonsters.removeAllElements();
        dialogSteps = null;
        comboTicks = 50;
        comboCount = 0;
        tipTimer = 2 * 1000;
        flashTimer = 0;
        endTimer = 0;
        targetCode = "";
        // Clears the key handler's waiting flag so no reply is awaited across the reset.
        game.keyHandler.waitingReply = false;
        // Also clears the hero's timed stat slots and all equipment bonuses that events may have
        // changed.
        resetStats();
    }

    /**
     * Draws the rage bar only while no end banner is playing and a trigger 5 or 6 event is
     * waiting. Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT in the MIDP Graphics constants.
     */
    private void drawBattleTimer(Graphics graphics) {
        if (introStages == null && eventPending) {
            int x = GameConfig.screenWidth - 125;
            int y = GameConfig.screenHeight - 77;
            // Scales rage 0..100 onto 68 px: rage 50 gives 34 px, rage 100 gives the full 68 px
            // inside the 71 px frame.
            int barWidth = 68 * this.rage / 100;
            graphics.drawImage(slotIcons[0], x, y, 36);
            graphics.drawImage(slotIcons[1], x + 16, y, 36);
            graphics.setColor(0);
            // A black background first, then the outline, then the filled part, so the unfilled
            // length stays dark.
            graphics.fillRect(x - 1 + 43, y - 8, 71, 7);
            graphics.setColor(16563317);
            graphics.drawRect(x - 1 + 43, y - 8, 71, 7);
            graphics.setColor(10420995);
            graphics.fillRect(x + 43, y - 7, barWidth, 6);
            // The third slot image caps both ends of the bar; the right cap is the same image
            // mirrored.
            graphics.drawImage(slotIcons[2], x + 43, y, 40);
            GameUtils.drawImageMirrored(graphics, slotIcons[2], x + 43 + 70, y, 36);
        }

    }

    /**
     * Rewards count only in mode 2. kind2 is the rank set by applyEnemyType, so ranks 4-6, 7-9 and
     * 10-13 give rising rewards and any lower rank gives nothing. Example: a rank 8 kill at morale
     * 990 and rage 97 adds 20 and 5, then the caps leave 1000 and 100.
     */
    private void applyKillReward(MonsterAi monster) {
        if (this.mode == 2) {
            int moraleGain = 0;
            int rageGain = 0;
            switch (monster.kind2) {
                case 4:
                case 5:
                case 6:
                    moraleGain = 4;
                    rageGain = 1;
                    break;
                case 7:
                case 8:
                case 9:
                    moraleGain = 20;
                    rageGain = 5;
                    break;
                case 10:
                case 11:
                case 12:
                case 13:
                    moraleGain = 100;
                    rageGain = 10;
                    break;
                default:
                    break;
            }

            this.morale += moraleGain;
            this.rage += rageGain;
            this.rewardAccum[0] += moraleGain;
            // Called before the caps below, so it receives the uncapped sum.
            this.hero.updateTimeBonus(this.morale);
            // Slot 1 is only set when it is 0; repeated kills do not push it back to 15.
            if (this.rewardAccum[1] == 0) {
                this.rewardAccum[1] = 15;
            }

            // Morale never rests above 1000 here, which keeps the morale line at most 100 and
            // bounds trigger 3 checks.
            if (this.morale >= 1000) {
                this.morale = 1000;
            }

            if (this.rage >= 100) {
                this.rage = 100;
            }
        }

    }

    /**
     * Shows the kill total for the 12 frames set at every fifth kill and counts those frames down
     * itself.
     */
    private void drawCounterBadge(Graphics graphics) {
        if (this.flashTimer > 0) {
            graphics.drawImage(this.killIcons[1], 121, 249, 36);
            // Big wide digits, bottom-right anchored (40) beside the kill icon.
            drawCounterIcon(graphics, 118, 237, this.killCount, true, true, 40);
            --this.flashTimer;
        }

    }

    /**
     * Loading screen shown by paint while stateCode is 109 and the room is not built. Each line
     * turns to the first colour when its checklist flag is set, so the player sees which reply is
     * still missing.
     */
    private void drawObjectiveList(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        int color1 = 14996025;
        int color2 = 10988686;
        // Flag 0 is set when every enemy type is loaded or the room has no enemies.
        g.setColor(checklist[0] ? color1 : color2);
        g.drawString("\u4fa6\u67e5\u654c\u4eba\u6d3b\u52a8\u4e2d ", 10, 20, 0);
        g.setColor(checklist[1] ? color1 : color2);
        g.drawString("\u654c\u4eba\u6b63\u5728\u51fa\u73b0", 10, 42, 0);
        g.setColor(checklist[2] ? color1 : color2);
        g.drawString("\u642c\u8fd0\u573a\u666f\u7269\u54c1", 10, 64, 0);
        g.setColor(checklist[3] ? color1 : color2);
        g.drawString("\u5bfb\u627e\u63a5\u5934\u4eba\u4e2d", 10, 86, 0);
        g.setColor(checklist[4] ? color1 : color2);
        g.drawString("\u9884\u77e5\u53ef\u80fd\u53d1\u751f\u7684\u4e8b", 10, 108, 0);
        g.setColor(checklist[5] ? color1 : color2);
        g.drawString("\u62ff\u51fa\u5730\u56fe\u67e5\u770b\u8ddd\u79bb", 10, 130, 0);
        g.setColor(checklist[6] ? color1 : color2);
        String text = "\u8f85\u597d\u8349\u5730,\u79cd\u597d\u6811\u6728 ";
        // Tile progress appears only while a tile count is known; the counters are zeroed after
        // the last page, which hides the fraction again.
        if (this.statCounters[1] != 0) {
            text = text + statCounters[2] / 8 + "/" + this.statCounters[1] / 8;
        }

        g.drawString(text, 10, 152, 0);
        g.setColor(checklist[7] ? color1 : color2);
        g.drawString("\u5f80\u8def\u724c\u5199\u4e0a\u5730\u540d", 10, 174, 0);
        // The ninth line is drawn only in modes 4 and 5; the other modes set checklist[8]
        // themselves so it never holds up loading.
        if (this.mode == 4 || this.mode == 5) {
            g.setColor(checklist[8] ? color1 : color2);
            g.drawString("\u67e5\u627e\u5176\u5b83\u6218\u53cb", 10, 196, 0);
        }

        // Before loading starts loadTotal is 0, so an empty bar of 0 of 1 is drawn instead.
        if (this.battle.loadTotal != 0) {
            this.game.mainScreen.drawProgressBar(g, this.battle.loadStep, this.battle.loadTotal, 10, GameConfig.screenHeight - 15);
        } else {
            this.game.mainScreen.drawProgressBar(g, 0, 1, 10, GameConfig.screenHeight - 15);
        }

        // Chat and system messages stay visible over the loading screen.
        this.game.cityScene.drawMessages(g);
    }

    /**
     * Panel for the monster last struck by the hero. Requires focusMonster.snowGrade in 1..5
     * because it indexes a five-entry colour table, and reads hudBaseY from the previous frame's
     * drawBuffIcons. Each call uses up GameConfig.cellSize of tipTimer.
     */
    private void drawTargetBar(Graphics graphics, int width) {
        // A base max hp of 0 would leave nothing to scale the bar against, so such monsters get no
        // panel.
        if (focusMonster != null && focusMonster.baseMaxHp > 0) {
            int portrait = 0;
            // Same rank groups as applyKillReward; a rank below 4 leaves portrait 0.
            switch (focusMonster.kind2) {
                case 4:
                case 5:
                case 6:
                    portrait = 12;
                    break;
                case 7:
                case 8:
                case 9:
                    portrait = 13;
                    break;
                case 10:
                case 11:
                case 12:
                case 13:
                    portrait = 14;
                    break;
                default:
                    break;
            }

            int y = this.hudBaseY;
            // Scales current hp into the inner width of the frame: width 47 leaves 45 px for the
            // filled part.
            int hpWidth = SpriteRenderer.barLength(focusMonster.currentHp, focusMonster.baseMaxHp, width - 2);
            int[] colors = new int[]{13092807, 6157213, 6131699, 13978846, 15044642};
            // Name colour comes from snowGrade: grade 1 uses the first colour, grade 5 the last.
            GameUtils.drawShadowText(graphics, this.focusMonster.name, 195, y + 22, 40, 0, colors[this.focusMonster.snowGrade - 1], true);
            graphics.setColor(14525053);
            graphics.fillRect(149, y + 35, width, 4);
            graphics.setColor(0);
            graphics.fillRect(150, y + 36, width - 2, 2);
            graphics.setColor(12651814);
            graphics.fillRect(150, y + 36, hpWidth, 2);
            // Frame image first, then the head on top, then the kill mark if the monster is
            // already dead.
            graphics.drawImage(this.game.dialog.headerImages[0], 198, y, 20);
            game.dialog.drawHead(graphics, portrait, 200, y + 3, 20, true);
            if (focusMonster.dead) {
                graphics.drawImage(killIcons[0], 200, y + 5, 20);
            }

            // Pads the level to three characters so exactly three digit cells are drawn: level 7
            // becomes 007.
            String level = GameUtils.padWithZeros(focusMonster.level, 3);
            int offset = 0;
            graphics.setColor(4997184);
            y += 26;
            graphics.fillRect(168, y - 1, 19, 8);

            // Each digit is cut from a strip of 5 px wide glyphs at x = digit * 5 and placed 6 px
            // apart.
            for (int i = 0; i < level.length(); ++i) {
                int digit = Integer.parseInt(level.substring(i, i + 1));
                GameUtils.drawImageRegion(graphics, this.game.dialog.numImage, digit * 5, 0, 5, 6, 0, 169 + offset, y, 20);
                offset += 6;
            }

            // The panel hides itself 2000 ms after the last hit on a monster that became or stayed
            // the focus.
            this.tipTimer -= GameConfig.cellSize;
            if (this.tipTimer <= 0) {
                this.focusMonster = null;
            }

        }

    }

    /**
     * Shows the combo count for 50 frames after the latest hit, below the buff rows through
     * hudBaseY.
     */
    private void drawComboBanner(Graphics g) {
        int y = hudBaseY + 70;
        // Counting up here is what expires the combo; startComboTimer sets it back to 0 on each
        // hit.
        if (comboTicks < 50) {
            ++comboTicks;
            g.drawImage(comboImage, 237, y, 40);

            // 前三帧用大号数字
            boolean big = false;
            // Only the first three frames after a hit use big digits, giving a short pop on each
            // new count.
            if (comboHits < 3) {
                big = true;
                ++comboHits;
            }

            drawCounterIcon(g, 212, y, this.comboCount, big, true, 40);
        }

    }

    /**
     * Picks a frame size for GameUtils.drawNumber: big wide is 62x14 with 14 px digits, small wide
     * 38x11 with 10 px digits, and the narrow variants are 48x14 or 28x11.
     */
    private void drawCounterIcon(Graphics graphics, int x, int y, int value, boolean big, boolean wide, int anchor) {
        int frameWidth = wide ? (big ? 62 : 38) : (big ? 48 : 28);
        int frameHeight = big ? 14 : 11;
        int digitWidth = big ? 14 : 10;
        GameUtils.drawNumber(graphics, this.game.dialog.numberImage, value, 0, frameWidth, frameHeight, digitWidth, x, y, anchor, false);
    }

    /**
     * Runs the entry chosen in the open menu. The choice is found by matching the selected text
     * against menuLabels, so the order that buildMenu uses does not change what each entry does.
     * The two asking entries only show a message; the answer is handled in handleMenuKeys.
     */
    private void handleMenuChoice() {
        ScrollMenu menu = (ScrollMenu) display.get(1);
        // -1 when the text is not one of the labels, which falls to the default and just closes
        // the menu.
        int choice = GameUtils.indexOf(menu.text, menuLabels);
        switch (choice) {
            case 0:
                game.setStateCode(110);
                game.taskScreen.autoMode = false;
                break;
            case 1:
                game.setStateCode(19);
                game.inventoryScreen.inCity = false;
                game.inventoryScreen.hasBank = false;
                game.inventoryScreen.noTrade = true;
                break;
            case 2:
                game.setStateCode(106);
                game.teamScreen.autoMode = false;
                menu.enabled = false;
                break;
            case 3:
                // A message shown with false as the second argument; a confirming answer comes
                // back through handleSelectKey in handleMenuKeys.
                game.dialog.showMessage("\u662f\u5426\u8981\u9000\u51fa\u6e38\u620f?", false);
                break;
            case 4:
                game.dialog.showMessage("\u662f\u5426\u8981\u653e\u5f03\u5f53\u524d\u4efb\u52a1?", false);
                break;
            default:
                break;
        }

        // Closes the menu on every path, including choices that switch to another screen.
        menu.enabled = false;

    }

    /**
     * Returns to the battle view: stateCode is written directly as 109 before setState(14), then
     * the menu widgets are rebuilt and the renderer is marked dirty so it redraws.
     */
    public final void restartBattle() {

        // Written directly, not through setStateCode, so only the field changes before setState
        // runs.
        this.game.stateCode = 109;
        this.game.setState(14);
        this.showMenuDialog();
        this.battle.dirty = true;

    }

    /**
     * Replaces every widget with two menus. Index 0 is an empty, disabled ScrollMenu that
     * drawHints checks; index 1 is the option list that handleMenuKeys, handleMenuChoice and
     * buildMenu treat as the battle menu.
     */
    private void showMenuDialog() {
        display.clear();
        ScrollMenu menu = new ScrollMenu(game.dialog.selectorImages);
        // Starts with no entries; buildMenu fills them when the player opens the menu.
        menu.setItems(new String[0]);
        menu.setVisibleRows(6);
        menu.enabled = false;
        menu.setPosition(GameConfig.screenWidth / 2, 60);
        menu.visible3 = true;
        String[] tabs = {"\u4efb\u52a1", "\u4eba\u7269"};
        // Two tab labels sized to the whole screen.
        ScrollMenu tabMenu = game.dialog.newOptionList(tabs, null, GameConfig.screenWidth, GameConfig.screenHeight, 40, true);
        display.add(menu);
        display.add(tabMenu);
    }

    /**
     * Called from onShow each tick while the room is still loading. It first waits for all nine
     * checklist flags, then loads one queued resource per call so the progress bar advances frame
     * by frame, and on the call after the last one finishes the room and sets game.stateChanged so
     * tick and paint run the battle. A queue of 12 items takes 12 calls of loading plus one
     * finishing call.
     */
    private void updateBattle() {
        if (this.display.hasHero) {
            this.game.dialog.resetSelection(0);
        }

        // Keys pressed during loading are discarded.
        this.resetKey();
        this.checkObjectives();

        // Any flag still false means a reply is outstanding, so the load waits for the next call.
        for (int i = 0; i < this.checklist.length; ++i) {
            if (!this.checklist[i]) {
                return;
            }
        }

        // loadStep 0 marks a fresh load: music, mode, player and the queue are set up once, and
        // loadTotal is taken from the queue size at that moment.
        if (this.battle.loadStep == 0) {
            this.battle.dirty = true;
            this.playMapMusic();
            this.battle.mode = this.mode;
            this.battle.prepare();
            this.battle.setPlayer(hero);
            // Fixes the total before loading starts, so the bar's end point does not move as the
            // queue is consumed.
            this.battle.loadTotal = this.battle.loadQueue.size();
        }

        // One item per call; returning here keeps the screen responsive between items.
        if (this.battle.loadStep < this.battle.loadTotal) {
            this.battle.loadNext();
            ++this.battle.loadStep;
            return;
        }

        // From here on everything runs once per room after the queue is empty.
        this.battle.dirty = true;
        this.battle.buildLayers();
        showMenuDialog();
        this.updateEnemies();
        this.syncPhase();
        if (this.hero.frameTable == null) {
            this.game.dialog.loadNpcSprites(hero, this.hero.kind2, (byte) 2);
        }

        if (this.battle.mode == 3) {
            this.game.keyHandler.showMapTip();
        }

        // Starts the intro slide from one hundred pixels past the right edge.
        this.battle.introOffset = GameConfig.screenWidth + 100;
        this.battle.dirty = true;
        // Back to 0 so the next room load runs the setup branch again.
        this.battle.loadStep = 0;
        this.rage = 0;
        this.reviveTimer = 10000;
        this.floatTexts.removeAllElements();
        this.effects.removeAllElements();
        // Drops allies left from another room and announces the hero's position to teammates.
        this.clearUnowned();
        this.game.chatScreen.localChatDisabled = true;
        // Switches paint and tick to the live battle; onShow stops calling this method once it is
        // set.
        this.game.stateChanged = true;
        this.focusMonster = null;

    }

    /**
     * Prepares every monster in the freshly built room: outside modes 4 and 5 each gets its type's
     * stats again, and in those modes only a fixed speed. All get sprites and a start-up delay.
     */
    private void updateEnemies() {
        this.prepareScratch();

        for (int i = 0; i < this.battle.monsters.size(); ++i) {
            MonsterAi monster = (MonsterAi) this.battle.monsters.elementAt(i);

            // In modes 4 and 5 stats are not applied from enemyTypes; speed is fixed at 5 instead.
            if (this.mode != 4 && this.mode != 5) {
                this.applyEnemyType(monster, (EnemyInfo) this.enemyTypes.get(monster.caption));
            } else {
                monster.baseMoveSpeed = 5;
            }

            game.dialog.loadNpcSprites(monster, monster.kind2, monster.snowGrade);
            // 1000 divided by the frame length is about one second of ticks; with a 50 ms frame
            // this is 20.
            monster.startCooldown(1000 / GameConfig.cellSize);
        }

    }

    /**
     * Entry point for server packets. The body is UTF-8 text whose first six characters are a
     * sender tag, so payloads are read from index 6. Most cases set checklist flags and request
     * the next reply; any exception while parsing is printed and the packet is dropped, which
     * leaves its flag unset.
     */
    public final void handlePacket(Packet packet) {
        try {
            // The whole body, tag included; each case cuts the tag off itself.
            String str = new String(packet.body, "UTF-8");
            switch (packet.type) {
                // Entry reply: when the tag after the first six characters is the hero's own, the
                // client asks to enter. Modes 4 and 5 send packet 389 with team 1 or 2 and the
                // team room; mode 3 sends 36 with the map index; other modes send 36 with the task
                // id. The 36 reply goes to parseSpawnInfo.
                case 21:
                    if (str.substring(6, 12).equals(this.hero.playerTag)) {
                        if (this.mode == 4 || this.mode == 5) {
                            int team = this.mode == 4 ? 1 : 2;
                            this.game.sendString(389, team + "|" + this.hero.mount.teamRoom + "|" + this.hero.roomIndex);
                        } else if (this.mode == 3) {
                            this.game.sendString(36, this.mode + "|" + this.hero.mapIndex + "|" + this.hero.roomIndex);
                        } else {
                            this.game.sendString(36, this.mode + "|" + this.hero.mount.id + "|" + this.hero.roomIndex);
                        }
                    }
                    break;
                // Leave reply. For the hero with missionDone set it finishes the exit; without
                // missionDone it marks entry refused so checkObjectives will ask again. For
                // another player in modes 4 and 5 it hides that player's ally sprite.
                case 22:
                    if (str.substring(6).equals(this.hero.playerTag)) {
                        // missionDone is set before packet 22 is sent by drawExitCountdown and
                        // tryEnterTarget, so this branch is the answer to a deliberate exit.
                        if (this.missionDone) {
                            resetState();
                            // Mode 2 returns to the city at once; the other modes continue below.
                            if (this.mode == 2) {
                                restoreSpawn();
                                returnToCity();
                                break;
                            }
                            if (mode == 4 || mode == 5) {
                                restoreSpawn();
                                game.sendString(41, mode + "|" + hero.mapIndex + "|" + hero.roomIndex + "|" + hero.anchorX + "|" + hero.anchorY + "|" + hero.currentHp);
                            } else if (mode == 3) {
                                hero.anchorX = 0;
                                hero.anchorY = 0;
                                hero.mapIndex = hero.returnPoint[0];
                                hero.roomIndex = hero.returnPoint[1];
                            }

                            resetState();

                            game.cityScene.reenterCity();
                            game.dialog.showConnecting();
                        } else {
                            // canAct false with sentStatus false makes the next checkObjectives
                            // call clear the checklist and resend packet 21.
                            canAct = false;
                            sentStatus = false;
                        }
                    } else if (mode == 4 || mode == 5) {
                        for (int i = 0; i < battle.allies.size(); ++i) {
                            DragSprite sprite = (DragSprite) battle.allies.elementAt(i);
                            if (sprite.caption.equals(str.substring(6))) {
                                sprite.anchorX = 0;
                                sprite.anchorY = 0;
                                sprite.enabled = false;
                                break;
                            }
                        }
                    }
                    break;
                // NPC list received. Modes 4 and 5 skip events, marking checklist[4] and asking
                // for tiles with packet 33; other modes ask for the room events with packet 354.
                case 24:
                    this.checklist[3] = true;
                    loadNpcs(str.substring(6));
                    if (this.mode == 4 || this.mode == 5) {
                        checklist[4] = true;
                        this.game.sendString(33, mode + "|" + hero.mount.id + "|" + hero.roomIndex);
                    } else {
                        game.sendInt(354, hero.roomIndex);
                    }
                    break;
                // Dialog lines for the NPC being talked to; startDialog shows the first line and
                // moves battleState to 1.
                case 26:
                    loadDialogSteps(UiBuilder.splitString(str.substring(6), '|'));
                    this.startDialog();
                    break;
                // Room header: the tile total goes into statCounters[1] and, when positive, page 0
                // is requested with packet 34 and the page counter moves to 1.
                case 33:
                    this.statCounters[0] = 0;
                    this.statCounters[1] = this.battle.parseRoomHeader(str);
                    this.checklist[5] = true;
                    if (this.statCounters[1] > 0) {
                        this.game.sendString(34, mode + "|" + hero.mapIndex + "|" + hero.roomIndex + "|" + statCounters[0]);
                        ++this.statCounters[0];
                    }
                    break;
                // One page of tiles, five integers per tile after a leading value: a payload of 11
                // integers holds two tiles. Pages are requested until the received count reaches
                // the total.
                case 34: {
                    int[] data = UiBuilder.splitInts(str.substring(6), '|');
                    // Each tile takes the next running index in statCounters[2], so tiles land in
                    // arrival order across pages.
                    for (int i = 1; i < data.length; i += 5) {
                        this.battle.setTile(statCounters[2], data[i], data[i + 1], data[i + 2], data[i + 4], data[i + 3]);
                        ++this.statCounters[2];
                    }

                    if (this.statCounters[2] < this.statCounters[1]) {
                        this.game.sendString(34, this.mode + "|" + this.hero.mapIndex + "|" + this.hero.roomIndex + "|" + this.statCounters[0]);
                        ++this.statCounters[0];
                    } else {
                        // Last page done: tiles and signs count as loaded. Outside modes 4 and 5
                        // the final flag is set here; those modes send packet 387 and wait for it.
                        this.checklist[6] = true;
                        this.checklist[7] = true;
                        if (this.mode != 4 && this.mode != 5) {
                            this.checklist[8] = true;
                        } else {
                            this.game.sendString(387, "");
                        }

                        // All three counters return to 0, hiding the tile fraction on the loading
                        // screen.
                        this.statCounters[0] = 0;
                        this.statCounters[1] = 0;
                        this.statCounters[2] = 0;
                    }
                    break;
                }
                // Signs for the room; the same final-flag rule as after the last tile page
                // applies.
                case 35:
                    this.battle.loadSigns(str.substring(6));
                    this.checklist[7] = true;
                    if (this.mode != 4 && this.mode != 5) {
                        this.checklist[8] = true;
                    } else {
                        this.game.sendString(387, "");
                    }
                    break;
                case 36:
                    this.parseSpawnInfo(str);
                    break;
                // One enemy type's details. parseEnemyInfo either requests the next unloaded type
                // or leaves currentEnemyKey at 0; only the 0 case moves on to ask for the monster
                // list with packet 38.
                case 37:
                    this.parseEnemyInfo(str.substring(6));
                    // Counts the outstanding type replies down from the number of types.
                    --this.spawnCounters[0];

                    if (this.currentEnemyKey == 0) {
                        this.checklist[0] = true;
                        this.game.sendString(38, this.mode + "|0|" + this.hero.roomIndex);
                        if (this.mode != 4 && this.mode != 5) {
                            this.checklist[8] = true;
                        }
                    } else {
                        // While types are still loading, any monsters already in the renderer are
                        // dropped.
                        this.battle.monsters.removeAllElements();
                    }
                    break;
                // Monster list: flag 1 is set and onEnemyList builds the monsters and asks for
                // pickups.
                case 38:
                    this.checklist[1] = true;
                    this.onEnemyList(str.substring(6));
                    break;
                // Loot for monsters reported dead by reportKills.
                case 39:
                    applyLoot(str);
                    break;
                // Pickups received. What is requested next depends on mode: mode 3 fetches exits,
                // then layout, then tiles; other modes ask for NPCs when joinable, or skip that
                // step.
                case 40:
                    this.checklist[2] = true;
                    loadPickups(str.substring(6));
                    // In mode 3 exits come first with packet 62, then the layout with 61; when
                    // both are known the chain goes straight to tiles with 33.
                    if (this.mode == 3) {
                        if (this.battle.exits == null) {
                            this.game.sendInt(62, this.hero.mapIndex);
                        } else if (this.targetCode.length() == 0) {
                            this.game.sendInt(61, this.hero.mapIndex);
                        } else {
                            this.checklist[3] = true;
                            this.checklist[4] = true;
                            this.game.sendString(33, mode + "|" + this.hero.mapIndex + "|" + this.hero.roomIndex);
                        }
                    } else if (this.joinable) {
                        this.game.sendString(24, mode + "|" + hero.mount.id + "|" + hero.roomIndex);
                    } else {
                        this.checklist[3] = true;
                        if (this.mode == 4 || this.mode == 5) {
                            this.checklist[4] = true;
                            this.game.sendString(33, mode + "|" + hero.mount.id + "|" + hero.roomIndex);
                        } else {
                            this.game.sendInt(354, hero.roomIndex);
                        }
                    }
                    break;
                // A renderer redraw request.
                case 52:
                    this.battle.dirty = true;
                    break;
                // Adds the amount after the tag to the hero's energy; parseIntSafe is used for the
                // number.
                case 55:
                    this.hero.energy = this.hero.energy + UiBuilder.parseIntSafe(str.substring(6));
                    break;
                // Mode 3 layout string; with it the chain continues to the tile header.
                case 61:
                    this.checklist[3] = true;
                    this.targetCode = str.substring(6);
                    this.game.sendString(33, this.mode + "|" + this.hero.mapIndex + "|" + this.hero.roomIndex);
                    break;
                // Mode 3 exits as a flat list of four integers per exit (cell, gate, map, room),
                // read by drawMapSelect and tryEnterTarget. The layout is requested next if it is
                // still unknown.
                case 62:
                    this.checklist[4] = true;
                    this.battle.exits = UiBuilder.splitInts(str.substring(6), '|');
                    if (this.targetCode.length() == 0) {
                        this.game.sendInt(61, this.hero.mapIndex);
                    } else {
                        this.game.sendString(33, this.mode + "|" + this.hero.mapIndex + "|" + this.hero.roomIndex);
                    }
                    break;
                // Handed to the city scene's handler.
                case 64:
                    this.game.cityScene.handlePacket(packet);
                    break;
                // Removes an ally sprite by name when someone other than the hero leaves; only the
                // first match is removed.
                case 215: {
                    String allyName = GameUtils.stripSuffix(str.substring(6));
                    // The hero's own name is ignored, since the hero is not in battle.allies.
                    if (!allyName.equals(hero.name)) {
                        for (int i = 0; i < battle.allies.size(); ++i) {
                            DragSprite ally = (DragSprite) battle.allies.elementAt(i);
                            if (ally.name.equals(allyName)) {
                                battle.allies.removeElementAt(i);
                                break;
                            }
                        }
                    }
                    break;
                }
                // Replaces the hero's bag with the parsed item list.
                case 321: {
                    ItemTemplate[] items = game.inventoryScreen.parseItems(str, (byte) 2);
                    hero.bagItems = items;
                    break;
                }
                // Caches the raw item record under its second field.
                case 329: {
                    String[] parts = UiBuilder.splitString(str.substring(6), '|');
                    game.mainScreen.itemCache.put(parts[1], str.substring(6));
                    break;
                }
                // Starts the ten-second return countdown drawn by drawExitCountdown.
                case 351:
                    endTimer = 10000;
                    break;
                // Abandon confirmed: the task is dropped from the hero's list by id, the hero
                // returns to the city and the screen resets. returnToCity runs before resetState,
                // and hero.mount is cleared first.
                case 352:
                    game.dialog.resetSelection(0);
                    // Only the first entry with the task's id is removed.
                    for (int i = 0; i < hero.guildMembers.size(); ++i) {
                        UnitState task = (UnitState) hero.guildMembers.elementAt(i);
                        if (task.id == hero.mount.id) {
                            hero.guildMembers.removeElementAt(i);
                            break;
                        }
                    }

                    hero.mount = null;
                    returnToCity();
                    resetState();
                    break;
                // Room events received. Room events from the previous room are dropped, except
                // timers (triggers 1 and 2); global events always stay. Then this room's list is
                // parsed, the task's global list once, and tiles are requested.
                case 354:
                    this.checklist[4] = true;

                    // --i after each removal so the element that shifts into slot i is not
                    // skipped.
                    for (int i = 0; i < events.size(); ++i) {
                        MissionEvent event = (MissionEvent) this.events.elementAt(i);
                        if (!event.global && event.trigger != 1 && event.trigger != 2) {
                            events.removeElementAt(i);
                            --i;
                        }
                    }

                    // 解析事件表
                    parseEvents(str.substring(6), false);

                    // Task-wide events are parsed only once per task. globalEventsLoaded stays set
                    // across room changes.
                    if (!hero.mount.globalEventsLoaded) {
                        // Marked before parsing so the global list is added once per task even if
                        // the room changes later.
                        hero.mount.globalEventsLoaded = true;
                        this.parseEvents(hero.mount.globalEvents, true);
                    }

                    // Next in the chain is the tile header for this room.
                    game.sendString(33, mode + "|" + hero.mount.id + "|" + hero.roomIndex);
                    break;
                // The server reports an effect id; the first event with that effect runs. For
                // effect 1 the progress counter is set to the goal first, and the battle view is
                // restored if another screen is showing.
                case 356: {
                    int effect = UiBuilder.parseIntSafe(str.substring(6));

                    // Only the first matching event runs because the loop breaks after it.
                    for (int i = 0; i < this.events.size(); ++i) {
                        MissionEvent event = (MissionEvent) events.elementAt(i);
                        if (event.effect == effect) {
                            // Copying slot 1 into slot 2 makes drawTaskStatus show the goal as
                            // reached, for example 5/5.
                            if (effect == 1) {
                                this.hero.mount.statusCounters[2] = this.hero.mount.statusCounters[1];
                                if (this.game.stateCode != 109) {
                                    this.restartBattle();
                                }
                            }
                            this.runEventAction(event);
                            break;
                        }
                    }
                    break;
                }
                // Team progress message with a leading sub-type: 4 opens doors in a room, 1 sets a
                // shared monster's hp, and any other sub-type updates the kill or item count sent
                // by another teammate.
                case 357: {
                    int[] data;
                    // The first integer selects the branch; the rest are read per branch.
                    if ((data = UiBuilder.splitInts(str.substring(6), '|'))[0] == 4) {
                        if (this.hero.roomIndex == data[1]) {
                            for (int i = 0; i < this.events.size(); ++i) {
                                MissionEvent event = (MissionEvent) this.events.elementAt(i);
                                if (event.effect == 4) {
                                    this.runEventAction(event);
                                    --i;
                                }
                            }
                        }
                    } else if (data[0] == 1) {
                        for (int i = 0; i < this.battle.monsters.size(); ++i) {
                            MonsterAi monster = (MonsterAi) this.battle.monsters.elementAt(i);
                            if (UiBuilder.parseIntSafe(monster.caption) == data[1]) {
                                monster.currentHp = data[2];
                                if (monster.currentHp == 0 && this.game.stateCode != 109) {
                                    this.restartBattle();
                                }
                                break;
                            }
                        }
                    } else if (!this.hero.playerTag.equals(str.substring(0, 6)) && this.hero.mount.statusCounters[0] == data[1]) {
                        this.hero.mount.statusCounters[2] = data[2];

                        // Kill goals for that target take the sent value as their remaining count,
                        // so trigger 8 fires when it reaches 0.
                        for (int i = 0; i < this.events.size(); ++i) {
                            MissionEvent event = (MissionEvent) this.events.elementAt(i);
                            if (event.killGoal != null && event.killGoal[0] == data[1]) {
                                event.killGoal[1] = data[2];
                            }
                        }
                    }
                    break;
                }
                // Teammate position and hp, handled by onSyncPacket.
                case 358:
                    this.onSyncPacket(str);
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            // Prints and drops; no flag is set for a failed packet.
            ex.printStackTrace();
        }

    }

    /**
     * Applies loot for monsters reported dead. The payload is records separated by ';': first the
     * room number, then per monster id, coins, exp and five fields per dropped item (type, label,
     * slot, icon, quality). Nothing happens when the room no longer matches the hero's.
     */
    private void applyLoot(String str) {
        int x = hero.anchorX;
        int y = hero.anchorY;
        // The first ';' part is the header; the remaining parts are one monster each.
        String[] parts = UiBuilder.splitString(str.substring(6), ';');
        int[] header = UiBuilder.splitInts(parts[0], '|');
        // A loot reply for another room is ignored, since monster positions would not match.
        if (this.hero.roomIndex == header[0]) {
            // Positions start at the hero and carry over from one record to the next when no
            // monster matches.
            for (int i = 1; i < parts.length; ++i) {
                String[] result = UiBuilder.splitString(parts[i], '|');

                // The first matching monster that is reported but not yet looted gives the
                // position; marking it removed lets the next record with the same id find another
                // monster and lets purgeRemoved drop it.
                for (int j = 0; j < this.battle.monsters.size(); ++j) {
                    MonsterAi monster = (MonsterAi) this.battle.monsters.elementAt(j);
                    if (!monster.removed && monster.caption.equals(result[0]) && monster.reported) {
                        x = monster.anchorX;
                        y = monster.anchorY;
                        monster.removed = true;
                        break;
                    }
                }

                // A record with neither coins nor exp gets no floating text.
                int coin = UiBuilder.parseIntSafe(result[1]);
                int exp = UiBuilder.parseIntSafe(result[2]);
                if (coin != 0 || exp != 0) {
                    RewardText text = new RewardText();
                    text.coins = coin;
                    text.exp = exp;
                    text.pos[0] = x;
                    text.pos[1] = y;
                    floatTexts.addElement(text);
                }

                // Coins also fly from the monster's screen position to the energy counter at x 5,
                // screenHeight - 77 along a seven-step path.
                if (coin != 0) {
                    CoinTrail trail = new CoinTrail();
                    // Camera and viewport offsets convert map coordinates to screen coordinates
                    // for the path start.
                    trail.path = GameUtils.interpolate(x - this.battle.camera[0] + this.battle.viewport[0], y - this.battle.camera[1] + this.battle.viewport[1], 5, GameConfig.screenHeight - 77, 7);
                    this.effects.addElement(trail);
                }

                // Item fields start at index 3 in groups of five.
                if (result.length > 3) {
                    int dropped = 0;

                    // Each group becomes a pickup sprite added straight to battle.items, so it can
                    // be collected at once.
                    for (int j = 3; j < result.length; j += 5) {
                        BounceSprite sprite = new BounceSprite();
                        sprite.image = this.game.dialog.iconImage;
                        int dx = 0;
                        int dy = 0;
                        // The first item lands on the monster's spot; later ones are scattered up
                        // to 8 px in each direction so they do not stack.
                        if (dropped > 0) {
                            dx = GameUtils.randomInt(-8, 8);
                            dy = GameUtils.randomInt(-8, 8);
                        }

                        sprite.anchorX = x + dx;
                        sprite.anchorY = y + dy;
                        ItemTemplate templ = new ItemTemplate();
                        templ.type = (short) UiBuilder.parseIntSafe(result[j]);
                        templ.label = result[j + 1];
                        templ.equipSlot = (byte) UiBuilder.parseIntSafe(result[j + 2]);
                        templ.iconId = UiBuilder.parseIntSafe(result[j + 3]);
                        templ.quality = UiBuilder.parseIntSafe(result[j + 4]);
                        sprite.item = templ;
                        sprite.frames[0] = templ.iconId;
                        sprite.frames[1] = templ.iconId;
                        this.battle.items.addElement(sprite);
                        ++dropped;
                    }
                }
            }

        }
    }

    /**
     * In modes 4 and 5 the hero leaving the team ends the fight; other names and modes are
     * ignored.
     */
    public final void onTeamLeft(String playerName) {
        if (playerName.equals(hero.name) && (mode == 4 || mode == 5)) {
            this.endFight();
        }
    }

    /**
     * Builds monsters from a flat list of triples (type id, x, y): 12|100|200|12|140|210 makes two
     * type 12 monsters. Monsters and effects are cleared first, and then the next chain step is
     * requested.
     */
    private void onEnemyList(String str) {
        battle.monsters.removeAllElements();
        battle.effects.removeAllElements();
        // Three integers per monster; the list length is taken as a multiple of 3.
        int[] data = UiBuilder.splitInts(str, '|');
        this.spawnedCount = 0;
        this.currentEnemyKey = 0;

        // Each monster's type id becomes its caption, which later code compares with quest
        // targets, events and loot.
        for (int i = 0; i < data.length; i += 3) {
            MonsterAi monster = new MonsterAi();
            monster.caption = String.valueOf(data[i]);
            monster.setPosition(data[i + 1], data[i + 2]);
            this.applyEnemyType(monster, (EnemyInfo) this.enemyTypes.get(monster.caption));
            this.battle.monsters.addElement(monster);
            ++this.spawnedCount;
            // Each monster already placed uses one from its type's quota, so spawnIfNeeded only
            // adds the remainder: a quota of 5 with two placed leaves 3.
            if (this.spawnQuota != null) {
                for (int j = 0; j < this.spawnQuota.length; ++j) {
                    if (UiBuilder.parseIntSafe(monster.caption) == this.spawnQuota[j][0]) {
                        --this.spawnQuota[j][1];
                    }
                }
            }
        }

        // With systemFlag the pickups come from the server; otherwise the reply is built locally.
        if (this.systemFlag) {
            if (this.mode == 3) {
                this.game.sendString(40, mode + "|" + hero.mapIndex + "|" + hero.roomIndex);
            } else {
                this.game.sendString(40, mode + "|" + this.hero.mount.id + "|" + this.hero.roomIndex);
            }
        } else {
            // 不向服务器请求，直接在本地推进到下一步
            String sender = "SYSTEM";
            Packet packet = null;

            try {
                // getBytes with a named charset declares an exception; the packet stays null if it
                // fails.
                packet = new Packet(0, (byte) 0, (byte) 0, 40, sender.getBytes("UTF-8"));
            } catch (Exception ex) {
            }

            // Handled as if received, which sets checklist[2] and continues the chain.
            this.handlePacket(packet);
        }

    }

    /**
     * Text list of active effects with seconds left, drawn upward from y 245 at 22 px per line.
     * Only five of the buffIds positions have a label; the rest are skipped even when active.
     */
    private void drawBuffList(Graphics graphics) {
        int offset = 0;
        for (int i = 0; i < PlayerCharacter.buffIds.length; i++) {
            // An effect counts when it is active (1) or a debuff and still has time left.
            if ((hero.statSlots[PlayerCharacter.buffIds[i]].active == 1 || hero.statSlots[PlayerCharacter.buffIds[i]].isDebuff)
                    && hero.statSlots[PlayerCharacter.buffIds[i]].remaining > 0) {
                String label = "";
                switch (i) {
                    case 1:
                        label = "\u51cf\u901f";
                        break;
                    case 4:
                        label = "\u6bd2";
                        break;
                    case 5:
                        label = "\u6655";
                        break;
                    case 6:
                        label = "\u4e71";
                        break;
                    case 10:
                        label = "\u6d41\u8840";
                        break;
                    default:
                        break;
                }
                if (label.length() > 0) {
                    graphics.setColor(16777215);
                    // Rounds the remaining time up to whole seconds: 2500 ms shows 3, 999 ms shows
                    // 1.
                    graphics.drawString(label + ":" + (hero.statSlots[PlayerCharacter.buffIds[i]].remaining / 1000 + 1), 5, 245 - offset, 36);
                    offset += 22;
                }
            }
        }
    }

    /**
     * Reads the room's spawn setup: first the on-screen limit, then (type, count) pairs, then
     * three trailing values of which the last two are systemFlag and joinable. 10|5|3|7|2|x|1|1
     * gives a limit of 10 with three of type 5 and two of type 7. Enemy types are then requested
     * one by one, or the enemy steps are skipped when there are none.
     */
    private void parseSpawnInfo(String str) {
        int[] data = UiBuilder.splitInts(str.substring(6), '|');
        // Everything but the first value and the three trailing ones is pairs, so (length - 3) / 2
        // entries.
        spawnQuota = new int[(data.length - 3) / 2][2];
        enemyTypes.clear();
        boolean noEnemies = false;
        // Read before the enemy branch, since a skipped pickup request depends on it.
        systemFlag = data[data.length - 2] == 1;
        if (!systemFlag) {
            checklist[2] = true;
            checklist[4] = true;
        }
        // Without NPCs their list is cleared and their checklist step marked done.
        joinable = data[data.length - 1] == 1;
        if (!joinable) {
            battle.npcs.removeAllElements();
            checklist[3] = true;
        }
        // No pairs and a limit of 0 means an empty room.
        if (spawnQuota.length == 0 && data[0] == 0) {
            noEnemies = true;
        }
        // A length of 3 or less holds no pairs, so it also counts as an empty room.
        if (data.length > 3 && !noEnemies) {
            maxNearby = data[0];
            GameUtils.logMessage("\u540c\u5c4f\u5185\u663e\u793a\u6700\u591a\u654c\u4eba\u6570:" + maxNearby);
            // i runs over pair starts 1, 3, 5...; (i - 1) / 2 is the quota row, and every type
            // gets an empty EnemyInfo for parseEnemyInfo to fill.
            for (int i = 1; i < data.length - 3; i += 2) {
                spawnQuota[(i - 1) / 2][0] = data[i];
                spawnQuota[(i - 1) / 2][1] = data[i + 1];
                EnemyInfo info = new EnemyInfo();
                info.id = data[i];
                enemyTypes.put(String.valueOf(data[i]), info);
                GameUtils.logMessage("\u7c7b\u578b:" + spawnQuota[(i - 1) / 2][0] + " \u603b\u6570:" + spawnQuota[(i - 1) / 2][1]);
            }
            // The first pair's type is requested first; parseEnemyInfo then walks the remaining
            // unloaded types.
            if (spawnQuota.length > 0) {
                currentEnemyKey = data[1];
                // Both counters start at the number of distinct types, which can be fewer than the
                // quota rows when a type repeats.
                spawnCounters[0] = enemyTypes.size();
                spawnCounters[1] = enemyTypes.size();
                if (mode == 3) {
                    game.sendString(37, mode + "|" + hero.mapIndex + "|" + hero.roomIndex + "|" + currentEnemyKey);
                } else {
                    game.sendString(37, mode + "|" + hero.mount.id + "|" + hero.roomIndex + "|" + currentEnemyKey);
                }
            } else {
                noEnemies = true;
            }
        } else {
            noEnemies = true;
        }
        // No enemies: flags 0 and 1 are set directly and the chain jumps to pickups, from the
        // server or through a local packet as in onEnemyList.
        if (noEnemies) {
            battle.monsters.removeAllElements();
            checklist[0] = true;
            checklist[1] = true;
            if (systemFlag) {
                game.sendString(40, mode + "|" + (mode == 3 ? hero.mapIndex : hero.mount.id) + "|" + hero.roomIndex);
                return;
            }
            String sender = "SYSTEM";
            Packet packet = null;
            try {
                packet = new Packet(0, (byte) 0, (byte) 0, 40, sender.getBytes("UTF-8"));
            } catch (Exception ex) {
            }
            handlePacket(packet);
        }
    }

    /**
     * Fills the EnemyInfo created by parseSpawnInfo, then requests the next type not yet loaded.
     * Field 0 must name a type present in enemyTypes. Field 2 packs type and difficulty: 123 gives
     * type 12 and difficulty 3. Fields 7-9 are parsed and not kept, 12-13 give the AI switch,
     * 14-15 two AI models and 16 onward buff lists.
     */
    private void parseEnemyInfo(String str) {
        String[] fields = UiBuilder.splitString(str, '|');
        // Looks the entry up by the normalised id string, so 012 finds key 12.
        EnemyInfo info = (EnemyInfo) enemyTypes.get(String.valueOf(UiBuilder.parseIntSafe(fields[0])));
        info.id = UiBuilder.parseIntSafe(fields[0]);
        info.name = fields[1];
        // Integer division drops the last digit, leaving the type code that applyEnemyType ranks.
        info.type = UiBuilder.parseIntSafe(fields[2]) / 10;
        // Everything from the third character on.
        info.difficulty = UiBuilder.parseIntSafe(fields[2].substring(2));
        info.level = UiBuilder.parseIntSafe(fields[3]);
        info.hp = UiBuilder.parseIntSafe(fields[4]);
        info.attack = UiBuilder.parseIntSafe(fields[5]);
        info.defense = UiBuilder.parseIntSafe(fields[6]);
        UiBuilder.parseIntSafe(fields[7]);
        UiBuilder.parseIntSafe(fields[8]);
        UiBuilder.parseIntSafe(fields[9]);
        // Fields 10 and 11 are not read.
        info.aiSwitch[0] = UiBuilder.parseIntSafe(fields[12]);
        info.aiSwitch[1] = UiBuilder.parseIntSafe(fields[13]);
        GameUtils.logMessage("\u654c\u4eba\u7f16\u53f7:" + currentEnemyKey);
        GameUtils.logMessage("\u654c\u4eba\u540d\u79f0:" + info.name);
        GameUtils.logMessage("\u654c\u4eba\u7c7b\u578b:" + info.type);
        GameUtils.logMessage("\u654c\u4eba\u96be\u5ea6:" + info.difficulty);
        GameUtils.logMessage("\u654c\u4eba\u7ea7\u522b:" + info.level);
        GameUtils.logMessage("\u654c\u4eba\u653b\u51fb\u529b:" + info.attack);
        GameUtils.logMessage("\u654c\u4eba\u8840\u91cf:" + info.hp);
        GameUtils.logMessage("\u654c\u4eba\u9632\u5fa1:" + info.defense);
        GameUtils.logMessage("\u654c\u4ebaAI\u8f6c\u6362 \u7c7b\u578b:" + info.aiSwitch[0] + " \u53c2\u6570:" + info.aiSwitch[1]);
        // An empty field leaves that AI model slot unset.
        if (fields[14].length() > 0) {
            info.aiModels[0] = AiConfig.parse(fields[14]);
        }
        if (fields[15].length() > 0) {
            info.aiModels[1] = AiConfig.parse(fields[15]);
        }
        // One buff list per field from 16 on; an empty field leaves a null row, which
        // applyEnemyType skips.
        info.buffs = new int[fields.length - 16][];
        for (int i = 16; i < fields.length; i++) {
            if (fields[i].length() > 0) {
                info.buffs[i - 16] = UiBuilder.splitInts(fields[i], ';');
            }
        }
        info.loaded = true;
        // Zero means no request is outstanding unless the search below finds another type.
        currentEnemyKey = 0;
        // 继续请求下一个尚未加载的敌人类型
        Enumeration keys = enemyTypes.keys();
        // Finds the first entry still unloaded; Hashtable key order is not defined, so types are
        // not requested in packet order.
        String typeKey;
        EnemyInfo next;
        // When the keys run out every type is loaded and currentEnemyKey stays 0 for the type 37
        // handler.
        do {
            if (!keys.hasMoreElements()) {
                return;
            }
            typeKey = (String) keys.nextElement();
        } while ((next = (EnemyInfo) enemyTypes.get(typeKey)).loaded);
        // Requests the found type in the same packet form as parseSpawnInfo, by map in mode 3 and
        // by task otherwise.
        currentEnemyKey = next.id;
        if (mode == 3) {
            game.sendString(37, mode + "|" + hero.mapIndex + "|" + hero.roomIndex + "|" + currentEnemyKey);
            return;
        }
        game.sendString(37, mode + "|" + hero.mount.id + "|" + hero.roomIndex + "|" + currentEnemyKey);
    }

    /**
     * Draws the task goal line, one name and hp bar per following ally, and the countdown. Hidden
     * while the end banner plays and in mode 3. Lines start at y 100 when the hero has a team,
     * leaving room for the team panel, otherwise at y 50, with 20 px per line.
     */
    private void drawTaskStatus(Graphics graphics) {
        UnitState task;
        // hero.mount holds the active task; without one nothing is drawn.
        if (introStages == null && mode != 3 && (task = hero.mount) != null) {
            String text = "";
            int offset = 0;
            // goal[0] picks the line: 1 kills, 2 items, 4 a target to find, 6 morale; other goals
            // leave the line empty.
            switch (task.goal[0]) {
                case 1:
                case 2: {
                    String target;
                    if ((target = task.targetName).length() == 0) {
                        target = task.goal[0] == 1 ? "\u654c\u4eba" : "\u7269\u54c1";
                    }
                    // The count is clamped to the goal, so 7 of 5 shows 5/5.
                    text = (task.goal[0] == 1 ? "\u6e05\u9664" : "\u62ff\u5230") + target + ":"
                            + (task.statusCounters[2] >= task.statusCounters[1] ? task.statusCounters[1] : task.statusCounters[2]) + "/" + task.statusCounters[1];
                    offset = 20;
                    break;
                }
                case 4:
                    text = "\u627e\u5230" + task.targetName;
                    offset = 20;
                    break;
                case 6:
                    // Morale is stored ten times larger than the goal: morale 730 with a goal of
                    // 80 shows 73/80.
                    text = "\u58eb\u6c14:" + morale / 10 + "/" + task.goal[1];
                    offset = 20;
                    break;
                default:
                    break;
            }
            // The goal line is drawn even when empty.
            GameUtils.drawShadowText(graphics, text, 2, hero.teamMembers.size() > 0 ? 100 : 50, 20, 0, 13299485, false);
            // offset keeps moving down 20 px per following ally so the countdown ends up below the
            // last bar.
            for (int i = 0; i < battle.allies.size(); i++) {
                DragSprite ally = (DragSprite) battle.allies.elementAt(i);
                if (ally.following) {
                    int y = hero.teamMembers.size() > 0 ? 100 + offset : 50 + offset;
                    graphics.setColor(16774578);
                    graphics.drawString(ally.name, 2 + game.dialog.headerImages[0].getWidth() / 2, y + 2, 17);
                    InventoryScreen.drawBar(graphics, ally.currentHp, ally.baseMaxHp, 2, y + game.dialog.headerImages[0].getHeight() - 7, 100, GameConfig.teamColors);
                    offset += 20;
                }
            }
            // Drawn only while a timed event is counting.
            if (countdownSec > 0) {
                GameUtils.drawShadowText(graphics, "\u5012\u8ba1\u65f6:" + countdownSec, 2,
                        hero.teamMembers.size() > 0 ? 100 + offset : 50 + offset, 20, 0, 13299485, false);
            }
        }
    }

    /**
     * missionIcons has 14 slots, so stage ids must stay below 14. One icon appears every 5 frames
     * and the banner lasts stages * 5 + 50 frames; four stages give 70 frames. Afterwards endTimer
     * is set: 1 finishes on the next drawExitCountdown call, 10000 starts a ten-second countdown.
     */
    private void drawIntroBanner(Graphics graphics) {
        // Nothing is drawn once the banner has ended and introStages is null.
        if (introStages != null) {
            // Loads only the images for the stages in this banner, indexed by stage id.
            if (missionIcons == null) {
                missionIcons = new Image[14];
                for (int i = 0; i < introStages.length; i++) {
                    missionIcons[introStages[i]] = GameUtils.loadImage("/img/mission/mission" + introStages[i] + ".png");
                }
            }
            // Icon i appears once introTimer passes i * 5, so the icons come in one by one, five
            // frames apart.
            for (int i = 0; i < introStages.length; i++) {
                if (introTimer > i * 5) {
                    // Spreads the icons evenly: four stages on a 240 px screen give a spacing of
                    // 48 and centres at 48, 96, 144 and 192.
                    int x = GameConfig.screenWidth / (introStages.length + 1) * (i + 1);
                    graphics.drawImage(missionIcons[introStages[i]], x, 110, 17);
                }
            }
            // The banner holds for 50 frames after the last icon before the exit is set up.
            if (introTimer < introStages.length * 5 + 50) {
                introTimer++;
                return;
            }
            // Clearing introStages here re-enables movement and the HUD lines on the next frame.
            introStages = null;
            missionIcons = null;
            // Mode 3 leaves on the next drawExitCountdown call.
            if (mode == 3) {
                endTimer = 1;
                return;
            }
            // Modes other than 3, 4 and 5: a failed task gets endTimer 10000, but
            // drawExitCountdown zeroes the timer when the task is not completed, so it leaves at
            // once. A completed task sets nothing here and waits for packet 351 to start the
            // countdown.
            if (mode != 4 && mode != 5) {
                if (!hero.mount.completed) {
                    endTimer = 10000;
                }
                return;
            }
            // Modes 4 and 5: a completed task counts down ten seconds, a failed one leaves on the
            // next call.
            if (hero.mount.completed) {
                endTimer = 10000;
                return;
            }
            endTimer = 1;
        }
    }

    /**
     * Handles the hero touching a pickup. playing marks it as taken so later frames ignore it.
     * Quest items, auto-use items and normal items go down different paths, and each path clears
     * pickup.item so it is not handled twice.
     */
    private void collectPickup(BounceSprite pickup) {
        // playing is cleared again only when the bag is full, so the pickup can be retried after
        // space is made.
        if (pickup.playing) {
            return;
        }
        pickup.playing = true;
        // A pickup whose item was already handled has nothing left to give.
        if (pickup.item != null) {
            ItemTemplate item = pickup.item;
            String itemName = item.label;
            int itemId = item.type;
            byte category = item.equipSlot;
            // Progress for item goals and trigger 9 events is counted before the item is sorted.
            onItemUsed(itemId);
            // Ids 32, 33, 47, 48 and 51 skip the bag and are used immediately at the end of the
            // method.
            if (itemId != 32 && itemId != 33 && itemId != 47 && itemId != 48 && itemId != 51) {
                // The task's target item in a collect task is only counted, through pendingHits,
                // and never added to the bag.
                if (hero.mount != null && hero.mount.goal[0] == 2 && hero.mount.statusCounters[0] == itemId) {
                    pendingHits++;
                    addPickupFloat(pickup);
                    pickup.item = null;
                    return;
                }
                // Requests the item's description when it is not cached yet.
                if (!game.mainScreen.hasItem(itemId)) {
                    game.sendInt(329, itemId);
                }
                boolean stacked = false;
                boolean unstackable = false;
                // Equipment categories never stack, so the stacking search is skipped for them.
                if (InventoryScreen.isEquipType(category)) {
                    unstackable = true;
                }
                int slot = 0;
                // Stacks onto the first slot of the same type holding fewer than 99; a full stack
                // of 99 is passed over.
                while (slot < hero.bagItems.length && !unstackable) {
                    ItemTemplate owned = hero.bagItems[slot];
                    if (itemId != owned.type || owned.stackSize >= 99) {
                        slot++;
                        continue;
                    }
                    stacked = true;
                    owned.stackSize++;
                    addPickupFloat(pickup);
                    game.sendString(56, mode + "|" + itemId + "|1|0");
                    game.inventoryScreen.waitingBag = true;
                    break;
                }
                // No stack found: a new slot is needed, unless the bag is already at bagSize.
                if (!stacked) {
                    // With a full bag the tip is shown and the pickup stays on the ground with
                    // playing cleared.
                    if (hero.bagItems.length >= hero.bagSize) {
                        game.keyHandler.showBagFullTip();
                        pickup.playing = false;
                        return;
                    }
                    addPickupFloat(pickup);
                    game.sendString(56, mode + "|" + itemId + "|1|0");
                    game.inventoryScreen.waitingBag = true;
                    ItemTemplate added = new ItemTemplate();
                    added.type = (short) itemId;
                    added.label = itemName;
                    // The new slot's index is stored in rarity.
                    added.rarity = (byte) hero.bagItems.length;
                    added.stackSize = 1;
                    if (game.mainScreen.hasItem(itemId)) {
                        added.description = game.mainScreen.getItemDescription(added.type);
                    }
                    // Arrays have a fixed length, so the bag grows by copying into an array one
                    // longer and putting the new item last.
                    ItemTemplate[] grown = new ItemTemplate[hero.bagItems.length + 1];
                    System.arraycopy(hero.bagItems, 0, grown, 0, hero.bagItems.length);
                    grown[hero.bagItems.length] = added;
                    hero.bagItems = grown;
                }
                pickup.item = null;
                return;
            }
            // Auto-use items show the float text and are used at once by id.
            addPickupFloat(pickup);
            game.inventoryScreen.useItemById(itemId);
            pickup.item = null;
        }
    }

    /**
     * Rebuilds the room's pickups from seven fields each: type, label, x, y, visible flag,
     * category and icon. Visible ones go to battle.items; the others wait in hiddenPickups for an
     * effect 9 event.
     */
    private void loadPickups(String str) {
        this.battle.items.removeAllElements();
        this.hiddenPickups.removeAllElements();
        String[] items = UiBuilder.splitString(str, '|');
        // Seven fields per pickup; the caption keeps the raw type string, which effect 9 compares
        // with its item key.
        for (int i = 0; i < items.length; i += 7) {
            BounceSprite sprite = new BounceSprite();
            sprite.caption = items[i];
            sprite.image = game.dialog.iconImage;
            sprite.anchorX = UiBuilder.parseIntSafe(items[i + 2]);
            sprite.anchorY = UiBuilder.parseIntSafe(items[i + 3]);
            ItemTemplate templ = new ItemTemplate();
            templ.type = (short) UiBuilder.parseIntSafe(items[i]);
            templ.label = items[i + 1];
            templ.equipSlot = (byte) UiBuilder.parseIntSafe(items[i + 5]);
            sprite.item = templ;
            sprite.frames[0] = UiBuilder.parseIntSafe(items[i + 6]);
            sprite.frames[1] = UiBuilder.parseIntSafe(items[i + 6]);
            // A visible flag of 0 keeps the pickup hidden until an event reveals it.
            if (UiBuilder.parseIntSafe(items[i + 4]) == 0) {
                hiddenPickups.addElement(sprite);
            } else {
                battle.items.addElement(sprite);
            }
        }

    }

    /**
     * Records of 4 fields: trigger, trigger value, effect, effect value. A room's list
     * recomputes eventPending, so it ends true only if a trigger 5 or 6 event was read; the
     * global list, parsed after it, only sets it.
     */
    private void parseEvents(String str, boolean global) {
        // Only a room list resets the flag; the global list is parsed after it and may only add to
        // it.
        if (!global) {
            eventPending = false;
        }
        String[] items = UiBuilder.splitString(str, '|');
        // Four fields per event: trigger, trigger value, effect, effect value.
        for (int i = 0; i < items.length; i += 4) {
            MissionEvent evt = new MissionEvent();
            evt.global = global;
            evt.trigger = UiBuilder.parseIntSafe(items[i]);
            GameUtils.logMessage("----------");
            GameUtils.logMessage(new StringBuffer().append(global ? "\u5168\u5c40" : "\u623f\u95f4").append("\u4e8b\u4ef6\u89e6\u53d1:").append(evt.trigger).toString());
            evt.effect = UiBuilder.parseIntSafe(items[i + 2]);

            // The trigger value is read according to the trigger kind; kinds without a case keep
            // only the trigger number.
            switch (evt.trigger) {
                case 1:
                case 2:
                    // Seconds become milliseconds: 30 gives 30000, counted down by updateEvents
                    // once the timer is started.
                    evt.timeLeft = Long.parseLong(items[i + 1]) * 1000L;
                    GameUtils.logMessage(new StringBuffer().append("    \u8ba1\u65f6 ").append(evt.timeLeft).toString());
                    break;
                case 3:
                    // Multiplied by 10 to match morale's 0..1000 scale: 50 gives 500.
                    evt.moraleLimit = UiBuilder.parseIntSafe(items[i + 1]) * 10;
                    GameUtils.logMessage(new StringBuffer().append("    \u58eb\u6c14>= ").append(evt.moraleLimit).toString());
                    break;
                case 4:
                    evt.moraleLimit = UiBuilder.parseIntSafe(items[i + 1]) * 10;
                    GameUtils.logMessage(new StringBuffer().append("    \u58eb\u6c14<= ").append(evt.moraleLimit).toString());
                    break;
                // Triggers 5 and 6 compare against rage and mark the rage bar as needed.
                case 5:
                    evt.occupyLimit = UiBuilder.parseIntSafe(items[i + 1]);
                    GameUtils.logMessage(new StringBuffer().append("    \u5360\u636e\u503c>= ").append(evt.occupyLimit).toString());
                    this.eventPending = true;
                    break;
                case 6:
                    evt.occupyLimit = UiBuilder.parseIntSafe(items[i + 1]);
                    GameUtils.logMessage(new StringBuffer().append("    \u5360\u636e\u503c<= ").append(evt.occupyLimit).toString());
                    this.eventPending = true;
                    break;
                case 7: {
                    String[] area = UiBuilder.splitString(items[i + 1], ';');
                    // Two six-digit corners, each three digits x and three digits y: 100200;150260
                    // gives x 100, y 200, width 50 and height 60.
                    evt.area[0] = UiBuilder.parseIntSafe(area[0].substring(0, 3));
                    evt.area[1] = UiBuilder.parseIntSafe(area[0].substring(3, 6));
                    evt.area[2] = UiBuilder.parseIntSafe(area[1].substring(0, 3)) - evt.area[0];
                    evt.area[3] = UiBuilder.parseIntSafe(area[1].substring(3, 6)) - evt.area[1];
                    GameUtils.logMessage(new StringBuffer().append("    \u5230\u8fbe\u6307\u5b9a\u5730\u70b9 X:").append(evt.area[0]).append(" Y:").append(evt.area[1]).append(" W:").append(evt.area[2]).append(" H:").append(evt.area[3]).toString());
                    break;
                }
                case 8: {
                    String[] goal = UiBuilder.splitString(items[i + 1], ';');
                    // Kill goal as type id and remaining count; onMonsterKilled and packet 357
                    // lower the count and the event fires at 0.
                    evt.killGoal = new int[]{UiBuilder.parseIntSafe(goal[0]), UiBuilder.parseIntSafe(goal[1])};
                    GameUtils.logMessage(new StringBuffer().append("    \u6740\u6b7b\u654c\u4eba ").append(goal[0]).append("\u5171").append(goal[1]).toString());
                    break;
                }
                case 9: {
                    String[] goal = UiBuilder.splitString(items[i + 1], ';');
                    evt.itemGoal = new int[]{UiBuilder.parseIntSafe(goal[0]), UiBuilder.parseIntSafe(goal[1])};
                    GameUtils.logMessage(new StringBuffer().append("    \u62ff\u5230\u7269\u54c1 ").append(goal[0]).append("\u5171").append(goal[1]).toString());
                    break;
                }
                case 10:
                    evt.npcId = UiBuilder.parseIntSafe(items[i + 1]);
                    GameUtils.logMessage(new StringBuffer().append("    \u4e0eNPC\u5bf9\u8bdd ").append(evt.npcId).toString());
                    // NPCs already loaded with this id get flagged as ones to talk to.
                    for (int j = 0; j < this.battle.npcs.size(); ++j) {
                        Behavior npc = (Behavior) this.battle.npcs.elementAt(j);
                        if (UiBuilder.parseIntSafe(npc.caption) == evt.npcId) {
                            npc.flagged = true;
                        }
                    }
                    break;
                case 12:
                    evt.hpPercent = UiBuilder.parseIntSafe(items[i + 1]);
                    GameUtils.logMessage(new StringBuffer().append("    \u81ea\u8eabHP\u5c0f\u4e8e ").append(evt.hpPercent).append("%").toString());
                    break;
                default:
                    break;
            }

            GameUtils.logMessage(new StringBuffer().append("\u4e8b\u4ef6\u5f71\u54cd:").append(evt.effect).toString());
            // The effect value in the fourth field is read according to the effect kind.
            switch (evt.effect) {
                case 1:
                    GameUtils.logMessage("    \u4efb\u52a1\u5b8c\u6210");
                    break;
                case 3: {
                    // Two notice texts separated by ';' for the help dialog.
                    String[] notice = UiBuilder.splitString(items[i + 3], ';');
                    evt.notice[0] = notice[0];
                    evt.notice[1] = notice[1];
                    GameUtils.logMessage(new StringBuffer().append("    \u6218\u573a\u901a\u77e5:").append(evt.notice[0]).append("-").append(evt.notice[1]).toString());
                    break;
                }
                case 4:
                case 5: {
                    // Door numbers as sent, one-based; runEventAction subtracts 1.
                    String[] doors = UiBuilder.splitString(items[i + 3], ';');
                    evt.doors = new int[doors.length];

                    for (int j = 0; j < doors.length; ++j) {
                        evt.doors[j] = UiBuilder.parseIntSafe(doors[j]);
                        GameUtils.logMessage(new StringBuffer().append("    \u6253\u5f00\u95e8:").append(evt.doors[j]).toString());
                    }
                    break;
                }
                case 7:
                    GameUtils.logMessage("    \u5f00\u59cb\u8ba1\u65f6");
                    break;
                case 9:
                    GameUtils.logMessage("    \u51fa\u73b0\u7269\u54c1");
                    evt.itemKey = UiBuilder.parseIntSafe(items[i + 3]);
                    break;
                case 10: {
                    String[] buff = UiBuilder.splitString(items[i + 3], ';');
                    // Effect 10 takes a stat kind and value applied to the hero by
                    // applyStatChange.
                    evt.buff[0] = UiBuilder.parseIntSafe(buff[0]);
                    evt.buff[1] = UiBuilder.parseIntSafe(buff[1]);
                    GameUtils.logMessage(new StringBuffer().append("    \u4e3b\u89d2\u62ff\u5230BUFF \u7c7b\u578b:").append(evt.buff[0]).append(" \u6570\u503c:").append(evt.buff[1]).toString());
                    break;
                }
                case 11: {
                    GameUtils.logMessage("    \u654c\u4eba\u62ff\u5230BUFF");
                    String[] buff = UiBuilder.splitString(items[i + 3], ';');
                    // Effect 11 takes a monster type id, then stat kind and value.
                    evt.npcId = UiBuilder.parseIntSafe(buff[0]);
                    evt.buff[0] = UiBuilder.parseIntSafe(buff[1]);
                    evt.buff[1] = UiBuilder.parseIntSafe(buff[2]);
                    break;
                }
                case 12:
                    GameUtils.logMessage("    \u4e3b\u89d2\u62ff\u5230\u7ecf\u9a8c");
                    // The experience reward goes through the hero's modifiers here, at parse time.
                    evt.expReward = this.hero.applyModifiers(UiBuilder.parseIntSafe(items[i + 3]));
                    break;
                case 13:
                    GameUtils.logMessage("    \u53bb\u9664\u654c\u4eba");
                    break;
                case 14:
                    evt.npcToShow = UiBuilder.parseIntSafe(items[i + 3]);
                    GameUtils.logMessage(new StringBuffer().append("    NPC\u51fa\u73b0 ").append(evt.npcToShow).toString());
                    break;
                case 15:
                    // Effect 15 takes its NPC id from the trigger value, not the effect value.
                    evt.npcId = UiBuilder.parseIntSafe(items[i + 1]);
                    GameUtils.logMessage(new StringBuffer().append("    NPC\u8ddf\u968f ").append(evt.npcId).toString());
                    break;
                default:
                    break;
            }

            // Every record is kept, including ones with unknown trigger or effect numbers.
            this.events.addElement(evt);
        }

    }

    /**
     * Draws by state. In the battle state it shows the loading list until the room is built, then
     * the scene and HUD in a fixed order; in state 135 the map.
     */
    public final void paint(Graphics graphics) {
        switch (this.game.stateCode) {
            case 109:
                // False while updateBattle is still loading, so the objective list is drawn
                // instead.
                if (this.game.stateChanged) {
                    this.battle.drawScene(graphics, this.hero, false);
                    this.battle.drawNpcs(graphics);
                    // During the first ten frames of an ultimate the viewport is blacked out after
                    // the background, so only avatars and the foreground show.
                    if (PlayerCharacter.isUltimateAction(this.hero.action) && this.hero.actionFrame <= 9) {
                        graphics.setColor(0);
                        graphics.fillRect(this.battle.viewport[0], this.battle.viewport[1], this.battle.viewport[2], this.battle.viewport[3]);
                    }
                    // The topmost avatar decides which NPC the select key talks to.
                    this.topSprite = this.battle.drawAvatars(graphics);
                    this.selectNpc(this.topSprite);
                    // Second pass with true draws the parts that go over the avatars.
                    this.battle.drawScene(graphics, this.hero, true);
                    // Cancels any vertical translation left on the Graphics, so the HUD below uses
                    // screen coordinates.
                    graphics.translate(0, -graphics.getTranslateY());
                    this.battle.drawFade(graphics);
                    this.battle.drawMiniMap(graphics, false);
                    this.drawMapDecor(graphics);
                    this.drawDamageTexts(graphics);
                    this.game.cityScene.drawChat(graphics);
                    // Drawn before drawBuffIcons, so it uses the hudBaseY set on the previous
                    // frame.
                    this.drawTargetBar(graphics, 47);
                    this.drawFloatTexts(graphics);
                    this.drawComboBanner(graphics);
                    this.drawBuffIcons(graphics);
                    this.drawExitCountdown(graphics);
                    this.drawTaskStatus(graphics);
                    this.drawEffects(graphics);
                    this.drawCounterBadge(graphics);
                    this.drawBattleTimer(graphics);
                    this.drawIntroBanner(graphics);
                    this.drawDebugBoxes(graphics);
                    this.drawBuffList(graphics);
                    battle.drawHints(graphics);
                    battle.drawDoorArrows(graphics);
                    this.game.dialog.drawLevelIndicators(graphics, 6, 2, true);
                    // Widgets go over the HUD, then drawHints adds the dialog portraits and draws
                    // the widgets again.
                    display.drawAll(graphics);
                    drawHints(graphics);
                    return;
                }
                // Loading view.
                drawObjectiveList(graphics);
                break;
            case 135:
                // The map screen is drawn only after onShow has loaded the names.
                if (this.game.stateChanged) {
                    this.drawMapSelect(graphics);
                    return;
                }
                break;
            default:
                break;
        }

    }

    /**
     * Runs only while this is the current screen and the game is still in its loading phase. In
     * the battle state it drives updateBattle; in state 135 it loads map names and layout once,
     * then sets stateChanged so update and paint take over.
     */
    public final void onShow() {
        // Once stateChanged is set, loading is over and nothing here runs.
        if (this.game.currentScreen == this && !this.game.stateChanged) {
            switch (this.game.stateCode) {
                case 109:
                    this.updateBattle();
                    return;
                case 135:
                    // Read each time the map state is entered.
                    this.mapNames = ResourceLoader.getInstance().readLines("/dom/mapname.txt");
                    this.game.dialog.loadLayout(this.game.stateCode);
                    this.game.stateChanged = true;
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Key handling while a dialog is open. The select key advances the text: an unfinished page
     * turns to the next, a finished line moves to the next dialog step, and the last line closes
     * the dialog and runs any talk events for the current NPC. The right soft key abandons the
     * dialog.
     */
    private void handleDialogEnd() {
        if (this.game.isSelectKey(this.key)) {
            TypewriterText text = null;

            // The TypewriterText is the display widget of type 6.
            for (int i = 0; i < this.display.size(); ++i) {
                AnchoredWidget widget;
                if ((widget = this.display.get(i)).getType() == 6) {
                    text = (TypewriterText) widget;
                    break;
                }
            }

            if (text != null) {
                // finished means the current text is fully shown; otherwise the key only turns the
                // page.
                if (text.finished) {
                    boolean done = true;
                    // With no steps left, or for the help dialog whose dialogSteps is null, the
                    // dialog closes.
                    if (this.dialogSteps != null && this.dialogStep + 1 < this.dialogSteps.length) {
                        ++this.dialogStep;
                        text.setText(this.dialogSteps[this.dialogStep][2]);
                        done = false;
                    }

                    // Closing rebuilds the menu widgets, which also removes the dialog widgets,
                    // and returns keys to handleMenuKeys.
                    if (done) {
                        this.dialogSteps = null;
                        this.showMenuDialog();
                        this.battleState = 0;
                        this.battle.dirty = true;
                        // Talk events are checked only when a task is active.
                        if (this.hero.mount != null) {
                            for (int i = 0; i < this.events.size(); ++i) {
                                MissionEvent event;
                                // Every trigger 10 event unflags the NPC; only events whose NPC id
                                // matches its caption run.
                                if ((event = (MissionEvent) this.events.elementAt(i)).trigger == 10 && this.talkingNpc != null) {
                                    Behavior npc = this.talkingNpc;
                                    npc.flagged = false;
                                    if (event.npcId == UiBuilder.parseIntSafe(npc.caption)) {
                                        this.runEventAction(event);
                                        // runEventAction removes the event, so the index steps
                                        // back to see the next one.
                                        --i;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    text.nextPage();
                }
            }
        } else if (this.key == -7) {
            // Restores the battle view and forgets the dialog so the next talk starts from the
            // first line.
            this.restartBattle();
            this.battleState = 0;
            this.dialogStep = 0;
            this.dialogSteps = null;
        } else if (this.key == -100) {
            // Stops the hero's walk.
            this.hero.setAction(0);
        }

        // Clears the key so it does not repeat on the next tick.
        this.resetKey();
    }

    /**
     * Re-entry request after a refused entry: when canAct is false and nothing has been sent yet,
     * every flag is cleared so loading starts over, and packet 21 is sent once with the hero's
     * position.
     */
    private void checkObjectives() {
        // sentStatus ensures one request per refusal; it is cleared again by the next refusal.
        if (!this.sentStatus && !this.canAct) {
            for (int i = 0; i < this.checklist.length; ++i) {
                this.checklist[i] = false;
            }

            this.sentStatus = true;
            // Mode 3 identifies the room by map, other modes by task.
            if (this.mode == 3) {
                this.game.sendString(21, mode + "|" + hero.mapIndex + "|" + hero.roomIndex + "|" + hero.anchorX + "|" + hero.anchorY);
            } else {
                this.game.sendString(21, mode + "|" + hero.mount.id + "|" + hero.roomIndex + "|" + hero.anchorX + "|" + hero.anchorY);
            }

        }
    }

    /**
     * Maps one key to a hero action. Directions (arrows or 2, 8, 4, 6) walk and face that way,
     * then check for a door; 5 or -5 starts the attack sequence, 1 opens the inventory, 9 the
     * ultimate, 7 a heal item, 3 chat and # toggles the debug overlay.
     */
    private void handleKeyCode(PlayerData player) {
        if (!game.isUpKey(key) && key != 50) {
            if (!game.isDownKey(key) && key != 56) {
                if (!game.isLeftKey(key) && key != 52) {
                    if (!game.isRightKey(key) && key != 54) {
                        // 53 is the 5 key; -5 is handled the same way.
                        if (key == 53 || key == -5) {
                            player.startSequence();
                        } else if (key == 49) {
                            // Inventory in battle: no city, no bank and trading blocked.
                            game.setStateCode(15);
                            game.inventoryScreen.inCity = false;
                            game.inventoryScreen.hasBank = false;
                            game.inventoryScreen.noTrade = true;
                            resetKey();
                        } else if (key == 57) {
                            // Hides the ultimate hint before using it.
                            battle.hints[4] = false;
                            player.launchUltimate();
                            resetKey();
                        } else if (key == 55) {
                            // Uses a heal item and stops the hero.
                            game.cityScene.useHealItem();
                            player.setAction(0);
                            resetKey();
                        } else if (key == 51) {
                            // Opens chat with local chat turned off.
                            game.setStateCode(40);
                            game.chatScreen.localChatDisabled = true;
                            resetKey();
                        } else if (key == 42) {
                            resetKey();
                        } else if (key == 35) {
                            // Toggles the overlay drawn by drawDebugBoxes.
                            showDebug = !showDebug;
                            resetKey();
                        } else if (key == -100) {
                            player.setAction(0);
                        }
                    } else {
                        // Horizontal moves use action 1 and vertical moves action 2, with facing 1
                        // right, 0 left, 3 down and 2 up.
                        player.setAction(1);
                        player.setFacing(1);
                        tryEnterTarget();
                    }
                } else {
                    player.setAction(1);
                    player.setFacing(0);
                    tryEnterTarget();
                }
            } else {
                player.setAction(2);
                player.setFacing(3);
                tryEnterTarget();
            }
        } else {
            player.setAction(2);
            player.setFacing(2);
            tryEnterTarget();
        }

    }

    /**
     * Dispatches keys once the screen is live; during loading keys are left to updateBattle, which
     * discards them.
     */
    public final void update() {
        // stateChanged false means still loading.
        if (!game.stateChanged) {
            return;
        }

        // battleState picks the handler: 0 play and menu, 1 dialog, 2 revive prompt.
        if (game.stateCode == 109) {
            switch (battleState) {
                case 0:
                    handleMenuKeys();
                    return;
                case 1:
                    handleDialogEnd();
                    return;
                case 2:
                    handleReviveKeys();
                    break;
                default:
                    break;
            }
            return;
        }
        if (game.stateCode == 135) {
            handleMapKey();
        }
    }

    /**
     * Puts the hero back at the saved return point: map, room, x and y from returnPoint slots 0 to
     * 3.
     */
    private void restoreSpawn() {
        hero.mapIndex = hero.returnPoint[0];
        hero.roomIndex = hero.returnPoint[1];
        hero.anchorX = hero.returnPoint[2];
        hero.anchorY = hero.returnPoint[3];
    }

    /**
     * Leaves the mission: resets the fight screen, restores the return point, travels there and
     * reports the position and hp with packet 41 using 1 as its first field.
     */
    public void returnToCity() {
        game.fightScreen.resetState();
        game.dialog.showConnecting();
        restoreSpawn();
        game.cityScene.travelTo(hero.mapIndex, hero.roomIndex, true);
        // The hero's hp is carried into the city.
        game.sendString(41, "1|" + hero.mapIndex + "|" + hero.roomIndex + "|" + hero.anchorX + "|" + hero.anchorY + "|" + hero.currentHp);
        game.dialog.showConnecting();
    }

    /**
     * Answer to the revive prompt. A result of 2 accepts: the first revive item (type 44 or 5002)
     * in the bag is used, hp is refilled and the timer restarted. A result of 3 declines: the
     * timer is zeroed, so checkRevive stops prompting and the hero dies on the next tick.
     */
    private void handleReviveKeys() {
        byte result;
        // -1 means the dialog did not take the key.
        if ((result = game.dialog.handleSelectKey(0, key)) != -1) {
            if (result == 2) {
                this.battleState = 0;
                // Only the first revive item found is used.
                for (int i = 0; i < hero.bagItems.length; ++i) {
                    if (hero.bagItems[i].type == 5002 || hero.bagItems[i].type == 44) {
                        game.cityScene.clearDebuffs();
                        game.inventoryScreen.useItem(hero.bagItems[i]);
                        game.sendInt(321, 2);
                        break;
                    }
                }

                // Max hp is restored here, and a later prompt gets the full ten seconds again.
                hero.currentHp = hero.getMaxHp();
                reviveTimer = 10 * 1000;
            } else if (result == 3) {
                // With the timer at 0 checkRevive returns false and updateAlliesAndHero marks the
                // hero dead.
                this.battleState = 0;
                reviveTimer = 0;
            }
        }

        resetKey();
    }

    /**
     * The right soft key or 0 leaves the map and rebuilds the battle menu; any other key is
     * dropped.
     */
    private void handleMapKey() {
        if (key == -7 || key == 48) {
            display.clear();
            showMenuDialog();
            game.stateCode = 109;
            battle.dirty = true;
        }
        resetKey();
    }

    /**
     * Main battle key handling. A popup answer comes first, then keys for an open menu, then fixed
     * keys (right soft key for the menu, left soft key, 9, 0), then talking to an NPC, and finally
     * movement.
     */
    private void handleMenuKeys() {
        byte result;
        // A result other than -1 means a popup took the key; 2 is a confirmation of the asking
        // entries from handleMenuChoice.
        if ((result = this.game.dialog.handleSelectKey(0, this.key)) != -1) {
            if (result == 2) {
                ScrollMenu menu = (ScrollMenu) this.display.get(1);
                // The menu's selected text still says which question was asked.
                switch (GameUtils.indexOf(menu.text, this.menuLabels)) {
                    case 3:
                        try {
                            this.game.disconnect();
                            this.game.stop();
                            return;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            return;
                        }
                    case 4:
                        // Abandon request; the type 352 reply removes the task and returns to the
                        // city.
                        this.game.sendString(352, String.valueOf(this.hero.mount.id));
                        this.game.dialog.showConnecting();
                        break;
                    default:
                        break;
                }
            }
            return;
        }
        // No widgets exist yet, so there is no menu to read.
        if (this.display.size() == 0) {
            return;
        }
        ScrollMenu menu;
        // While the menu is open keys move the selection, select runs it and the right soft key
        // closes it.
        if ((menu = (ScrollMenu) this.display.get(1)).enabled) {
            this.game.dialog.handleKeyPress(this.key);
            if (this.game.isSelectKey(this.key)) {
                handleMenuChoice();
            } else if (this.key == -7) {
                menu.enabled = false;
            } else if (this.key == -100) {
                this.hero.setAction(0);
            }

            this.resetKey();
            return;
        }

        // The right soft key opens the menu, but not while the end banner plays.
        if (this.key == -7) {
            // The menu entries are rebuilt on each opening, since they depend on mode and task
            // state.
            if (this.introStages == null) {
                buildMenu(menu);
                this.game.dialog.toggleCheck(1);
                this.hero.setAction(0);
            }

            this.resetKey();
            return;
        }

        // Left soft key switches to state 138.
        if (this.key == -6) {
            this.game.setStateCode(138);
            this.resetKey();
            return;
        }

        if (this.key == 57) {
            this.hero.launchUltimate();
            this.resetKey();
            return;
        }

        // 0 opens the map, only in mode 3.
        if (this.key == 48) {
            if (this.mode == 3) {
                this.game.setStateCode(135);
            }
            this.resetKey();
            return;
        }

        if (!this.hero.dead) {
            // The select key talks to the NPC under the hero; only kind 3 NPCs send a request.
            if (this.talkingNpc != null && this.game.isSelectKey(this.key)) {
                this.hero.setAction(0);
                // Packet 26's reply fills the dialog through loadDialogSteps.
                switch (this.talkingNpc.kind) {
                    case 3:
                        this.game.sendString(26, mode + "|" + talkingNpc.caption);
                        this.game.dialog.showConnecting();
                        break;
                    default:
                        break;
                }

                resetKey();
                return;
            }
            // Movement is blocked while the end banner plays.
            if (this.introStages == null) {
                this.handleKeyCode(this.hero);
            }
        }
    }

    /**
     * Overlay toggled by #: each monster's anchor point, sight line and two attack boxes on the
     * side it faces, plus every trigger 7 area labelled with its effect number. Each monster needs
     * info with an AI model at aiModelIndex.
     */
    private void drawDebugBoxes(Graphics g) {
        if (showDebug) {
            // Offset from map to screen coordinates.
            int x = -battle.camera[0] + battle.viewport[0];
            int y = -battle.camera[1] + battle.viewport[1];

            for (int i = 0; i < battle.monsters.size(); ++i) {
                MonsterAi monster = (MonsterAi) battle.monsters.elementAt(i);
                // The model in use decides which ranges are drawn.
                AiConfig ai = monster.info.aiModels[monster.aiModelIndex];
                g.setColor(16711680);
                g.fillRect(monster.anchorX + x, monster.anchorY + y, 3, 3);
                // Facing left the boxes extend left of the anchor, otherwise right; height is
                // twice the vertical range, centred on the anchor.
                if (monster.facingLeft) {
                    g.setColor(3195348);
                    g.drawLine(monster.anchorX - ai.sightRange + x, monster.anchorY + y, monster.anchorX + x, monster.anchorY + y);
                    g.setColor(10101372);
                    g.drawRect(monster.anchorX - ai.attackRange1[0] + x, monster.anchorY - ai.attackRange1[1] + y, ai.attackRange1[0], ai.attackRange1[1] * 2);
                    g.drawRect(monster.anchorX - ai.attackRange2[0] + x, monster.anchorY - ai.attackRange2[1] + y, ai.attackRange2[0], ai.attackRange2[1] * 2);
                } else {
                    g.setColor(3195348);
                    g.drawLine(monster.anchorX + x, monster.anchorY + y, monster.anchorX + ai.sightRange + x, monster.anchorY + y);
                    g.setColor(10101372);
                    g.drawRect(monster.anchorX + x, monster.anchorY - ai.attackRange1[1] + y, ai.attackRange1[0], ai.attackRange1[1] * 2);
                    g.drawRect(monster.anchorX + x, monster.anchorY - ai.attackRange2[1] + y, ai.attackRange2[0], ai.attackRange2[1] * 2);
                }
            }

            g.setColor(9830552);

            // Only area triggers have something to draw.
            for (int i = 0; i < events.size(); ++i) {
                MissionEvent evt = (MissionEvent) events.elementAt(i);
                switch (evt.trigger) {
                    case 7:
                        g.drawString(String.valueOf(evt.effect), evt.area[0] + x, evt.area[1] + y, 0);
                        g.drawRect(evt.area[0] + x, evt.area[1] + y, evt.area[2], evt.area[3]);
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * Per-tick ally and hero upkeep: shares aura values, moves or removes allies, fails the task
     * when a following ally dies, and handles hero death with a chance to revive.
     */
    private void updateAlliesAndHero() {
        // Aura slots: the hero takes the strongest value among enabled non-following allies unless
        // its own slot is active 3, in which case the hero's value is given to them.
        int[] auraIds = {44, 46, 48};

        // Hero aura values not marked 3 are cleared so an ally that left no longer counts.
        for (int i = 0; i < auraIds.length; ++i) {
            if (hero.statSlots[auraIds[i]].active != 3) {
                hero.statSlots[auraIds[i]].value = 0;
            }
        }

        // Dead allies show the death pose; a following ally that dies fails the task once, guarded
        // by its dead flag.
        for (int i = 0; i < battle.allies.size(); ++i) {
            DragSprite ally;
            if ((ally = (DragSprite) battle.allies.elementAt(i)).currentHp <= 0) {
                ally.setAction(8);
                // Escort failure: completed false, then endFight shows the failure banner.
                if (ally.following && !ally.dead) {
                    ally.dead = true;
                    hero.mount.completed = false;
                    endFight();
                }
            } else {
                ally.dead = false;
                if (ally.following) {
                    ally.followBehind(hero);
                    // Shows the low-hp hint at 30 percent or less; with several following allies
                    // the last one checked decides.
                    battle.hints[2] = GameUtils.percentOf(ally.currentHp, ally.getMaxHp()) <= 30;
                } else {
                    // Only enabled allies share auras.
                    if (ally.enabled) {
                        for (int j = 0; j < auraIds.length; ++j) {
                            if (hero.statSlots[auraIds[j]].active != 3) {
                                if (ally.statSlots[auraIds[j]].value > hero.statSlots[auraIds[j]].value) {
                                    hero.statSlots[auraIds[j]].value = ally.statSlots[auraIds[j]].value;
                                    hero.statSlots[auraIds[j]].active = 1;
                                }
                            } else {
                                // The hero is the source, so the ally receives the value.
                                ally.statSlots[auraIds[j]].value = hero.statSlots[auraIds[j]].value;
                                ally.statSlots[auraIds[j]].active = 1;
                            }
                        }
                    }

                    // Allies that walked away after leaving the room are removed once they are
                    // idle and have arrived, with --i for the removal.
                    ally.update();
                    if (ally.idle && ally.arrived) {
                        ally.arrived = false;
                        battle.allies.removeElementAt(i);
                        --i;
                    }
                }
            }
        }

        // Death is handled once, on the first tick at or below 0 hp.
        if (hero.currentHp <= 0 && !hero.dead) {
            // While a revive prompt is showing, input goes to handleReviveKeys and death waits.
            if (checkRevive()) {
                battleState = 2;
                return;
            }
            if (!hero.dead) {
                if (display.hasHero) {
                    display.removeAt(display.selectedIndex);
                }
                battleState = 0;
                GameUtils.logMessage("\u4e3b\u89d2\u6b7b\u4ea1");
                hero.dead = true;
                hero.currentHp = 0;
                hero.setAction(6);
                introTimer = 0;
                // Packet 71 is sent on death only above level 5.
                if (hero.level > 5) {
                    game.sendString(71, "");
                }
                // Mode 3 shows a two-icon banner; other modes fail the task through endFight.
                if (mode == 3) {
                    introStages = new int[]{4, 5};
                    return;
                }
                endFight();
            }
        }
    }

    /**
     * Draws dialog portraits and the speaker label over the scene. It relies on display holding
     * the widgets that startDialog adds: a label (type 2) and a TypewriterText (type 6).
     */
    private void drawHints(Graphics graphics) {
        // The NPC dialog path: the first menu is disabled, there is more than one widget and
        // dialog lines exist.
        if (!this.display.get(0).enabled && this.display.size() > 1 && this.dialogSteps != null) {
            TypewriterText text = null;
            Label speaker = null;

            // Finds the last label and text widgets in the list.
            for (int i = 0; i < this.display.size(); ++i) {
                AnchoredWidget widget;
                if ((widget = this.display.get(i)).getType() == 2) {
                    speaker = (Label) widget;
                } else if (widget.getType() == 6) {
                    text = (TypewriterText) widget;
                }
            }

            speaker.setText(this.dialogSteps[this.dialogStep][1]);
            int portrait;
            // Portrait code 1 stands for the hero and depends on variant: 1 for variant 0,
            // otherwise 15.
            if ((portrait = UiBuilder.parseIntSafe(this.dialogSteps[this.dialogStep][0])) == 1) {
                portrait = this.hero.variant == 0 ? 1 : 15;
            }

            this.battle.drawShade(graphics);
            // Even steps speak from the left, odd ones from the right, with label and portrait
            // moved together.
            if (this.dialogStep % 2 == 0) {
                speaker.setPosition(39, text.top - 1);
                speaker.setAnchor(36);
                graphics.drawImage(this.game.dialog.headerImages[0], 1, text.top - 2, 36);
                this.game.dialog.drawHead(graphics, portrait, 5, text.top - 5, 36, false);
            } else {
                speaker.setPosition(GameConfig.screenWidth - 39, text.top - 1);
                speaker.setAnchor(40);
                graphics.drawImage(this.game.dialog.headerImages[0], GameConfig.screenWidth - 1, text.top - 2, 40);
                this.game.dialog.drawHead(graphics, portrait, GameConfig.screenWidth - 5, text.top - 5, 40, true);
            }

            this.display.drawAll(graphics);
        }

        // Any dialog state, including the help dialog, also shades the scene.
        if (this.battleState == 1) {
            this.battle.drawShade(graphics);
            // The help dialog shows a fixed portrait.
            if (this.showCityIcon) {
                graphics.drawImage(this.game.dialog.headerImages[0], 1, GameConfig.screenHeight - 72 - 2, 36);
                this.game.dialog.drawHead(graphics, 5, 2, GameConfig.screenHeight - 72 - 6, 36, false);
            }

            this.display.drawAll(graphics);
            this.game.dialog.drawLevelIndicators(graphics, 0, 1, true);
        }

    }

    /**
     * Per-tick combat. When the game is paused, in dialog, dead or showing a popup, monsters are
     * only posed. Otherwise each monster moves, trades hits with the hero and allies, and dies;
     * then quest counts are shared with teammates, the hero regenerates and removed objects are
     * purged.
     */
    private void updateAllMonsters() {
        boolean paused = false;
        if (!game.stateChanged) {
            paused = true;
        }

        if (this.battleState == 1) {
            paused = true;
        }

        if (this.hero.dead) {
            paused = true;
        }

        if (this.display.hasHero) {
            paused = true;
        }

        // Paused: dead monsters keep the death pose and living ones stand idle.
        if (paused) {
            if (this.battle != null && this.battle.monsters != null) {
                for (int i = 0; i < this.battle.monsters.size(); ++i) {
                    MonsterAi monster;
                    if ((monster = (MonsterAi) this.battle.monsters.elementAt(i)).dead) {
                        monster.setAction(8);
                    } else {
                        monster.setAction(0);
                    }
                }
            }
            return;
        }

        // questKills counts this tick's kills of the task target; questDamage keeps the hero's
        // last hit on a single-target task.
        int questKills = 0;
        int questDamage = 0;

        // Index loop so each monster is handled in order; monsters are not removed until
        // purgeRemoved.
        for (int i = 0; i < this.battle.monsters.size(); ++i) {
            MonsterAi monster = (MonsterAi) this.battle.monsters.elementAt(i);
            // Modes 4 and 5 only move monsters toward a target instead of running the AI.
            if (this.mode != 4 && this.mode != 5) {
                monster.updateAi(this.hero);
            } else {
                monster.moveTowardTarget();
            }

            // Damage is skipped while the hero is in actions 21, 33 or 34, or when tryDodge reports
            // the hit as handled. Each hit on the hero adds 25 pressure.
            if (monster.hasAttackBox && hero.hasHurtBox && hero.action != 21
                    && GameUtils.rectsOverlap(monster.attackBox[0], monster.attackBox[1], monster.attackBox[2], monster.attackBox[3], hero.hurtBox[0], hero.hurtBox[1], hero.hurtBox[2], hero.hurtBox[3])
                    && hero.action != 21 && hero.action != 33 && hero.action != 34 && !hero.tryDodge(monster)) {
                // Damage is subtracted from current hp without a lower bound; death is checked
                // later.
                int damage = monster.calculateDamage(hero);
                hero.currentHp -= damage;
                addPressure(25);
            }

            // The hero's attack box against this monster's hurt box.
            if (monster.hasHurtBox && hero.hasAttackBox && GameUtils.rectsOverlap(monster.hurtBox[0], monster.hurtBox[1], monster.hurtBox[2], monster.hurtBox[3], hero.attackBox[0], hero.attackBox[1], hero.attackBox[2], hero.attackBox[3])) {
                // The first monster hit becomes the focus; a later one replaces it only with
                // higher kind2, for example a rank 11 over a rank 5. Each new focus restores 2000
                // ms.
                if (this.focusMonster == null) {
                    this.focusMonster = monster;
                    this.tipTimer = 2 * 1000;
                } else if (monster.kind2 > this.focusMonster.kind2) {
                    this.focusMonster = monster;
                    this.tipTimer = 2 * 1000;
                }

                // A dodged hit gives no effects, combo or damage.
                if (!monster.tryDodgeHit(this.hero)) {
                    if (monster.showHitEffect) {
                        this.spawnHitEffects(monster);
                    }

                    this.startComboTimer();
                    this.addPressure(5);
                    int damage = this.hero.calculateDamage(monster);
                    // In modes 4 and 5 the hero's damage is not applied here.
                    if (this.mode != 4 && this.mode != 5) {
                        monster.currentHp -= damage;
                        this.lastHitName = monster.caption;
                        DamageText text = new DamageText(monster.anchorX, monster.anchorY - 20, damage);
                        this.damageTexts.addElement(text);
                        // A single-target task (goal count 1) reports the hero's damage on that
                        // target to teammates.
                        if (this.hero.mount != null && this.hero.mount.statusCounters[1] == 1 && this.hero.mount.statusCounters[0] == UiBuilder.parseIntSafe(monster.caption)) {
                            questDamage = damage;
                        }
                    }

                    // Each monster goes into hitMonsters once per tick.
                    boolean known = false;

                    for (int j = 0; j < this.hitMonsters.size(); ++j) {
                        MonsterAi other;
                        if ((other = (MonsterAi) this.hitMonsters.elementAt(j)).equals(monster)) {
                            known = true;
                            break;
                        }
                    }

                    if (!known) {
                        this.hitMonsters.addElement(monster);
                    }
                }
            }

            // Monsters and allies hit each other; only following allies lose hp, while others only
            // try to dodge.
            for (int j = 0; j < this.battle.allies.size(); ++j) {
                DragSprite ally = (DragSprite) this.battle.allies.elementAt(j);
                // Dead allies are not hit.
                if (monster.hasAttackBox && ally.hasHurtBox
                        && GameUtils.rectsOverlap(monster.attackBox[0], monster.attackBox[1], monster.attackBox[2], monster.attackBox[3], ally.hurtBox[0], ally.hurtBox[1], ally.hurtBox[2], ally.hurtBox[3])
                        && !ally.dead) {
                    if (ally.action != 5) {
                        ally.tryDodge(monster);
                    }

                    // Other allies' hp comes from onSyncPacket.
                    if (ally.following) {
                        ally.currentHp -= monster.calculateDamage(ally);
                    }
                }

                // An ally's attack on this monster.
                if (monster.hasHurtBox && ally.hasAttackBox
                        && GameUtils.rectsOverlap(monster.hurtBox[0], monster.hurtBox[1], monster.hurtBox[2], monster.hurtBox[3], ally.attackBox[0], ally.attackBox[1], ally.attackBox[2], ally.attackBox[3])) {
                    int damage = ally.calculateDamage(monster);
                    // In a team kill task with a goal count of 1, once the target died this tick
                    // allies deal no more damage.
                    if (this.hero.mount != null && this.hero.mount.goal[0] == 1 && this.hero.teamMembers.size() > 0 && questKills > 0 && this.hero.mount.statusCounters[1] == 1) {
                        damage = 0;
                    }

                    monster.currentHp -= damage;
                    monster.tryDodgeHit(ally);
                }
            }

            // Dead monsters go through the pose, then reporting.
            if (monster.dead) {
                // The knock-down (action 6) given at the kill ends in the death pose (action 8).
                if (monster.animationDone && monster.action != 8) {
                    monster.setAction(8);
                }
                // Reported once, after the death pose has finished, into deadMonsters for
                // reportKills.
                if (!monster.reported && monster.animationDone && monster.action == 8) {
                    monster.reported = true;
                    this.deadMonsters.addElement(monster);
                }
            } else if (monster.currentHp <= 0) {
                // Rewards and counters run once, on the tick hp first reaches 0 or below; dead
                // then keeps them from running again.
                applyKillReward(monster);
                onMonsterKilled(monster);
                monster.dead = true;
                ++this.killCount;
                // Every fifth kill flashes the badge for 12 frames.
                if (this.killCount % 5 == 0) {
                    this.flashTimer = 12;
                }

                // Counts kills of the task's target this tick for the team message.
                if (this.hero.mount != null && this.hero.mount.goal[0] == 1 && UiBuilder.parseIntSafe(monster.caption) == this.hero.mount.statusCounters[0]) {
                    ++questKills;
                }

                // Modes 4 and 5 go straight to the death pose, others fall first.
                monster.setAction(this.mode != 4 && this.mode != 5 ? 6 : 8);
            }
        }

        // Team progress for kill tasks: several kills of a multi-count target go out as sub-type
        // 2; damage on a single target goes out as sub-type 1.
        if (this.hero.mount != null && this.hero.mount.goal[0] == 1 && this.hero.teamMembers.size() > 0) {
            if (questKills > 0 && this.hero.mount.statusCounters[1] > 1) {
                this.game.sendString(357, "2|" + this.hero.mount.statusCounters[0] + "|" + questKills);
            }

            if (this.hero.mount.statusCounters[1] == 1 && questDamage > 0) {
                this.game.sendString(357, "1|" + this.hero.mount.statusCounters[0] + "|" + questDamage);
            }
        }

        // Regeneration runs only on unpaused ticks.
        this.hero.regenerate();
        purgeRemoved();
    }

    /**
     * Takes the pickup when the hero's anchor point falls in a 45x20 box starting 23 px left of
     * and 15 px above it: a pickup at 100,200 uses the box starting at 77,185.
     */
    private void tryCollectPickup(BounceSprite pickup) {
        if (GameUtils.rectsOverlap(hero.anchorX, hero.anchorY, 1, 1, pickup.anchorX - 23, pickup.anchorY - 15, 45, 20)) {
            this.collectPickup(pickup);
        }

    }

    /**
     * Kill bookkeeping: task progress in mode 2, the task's kill tallies per rank group, and
     * trigger 8 countdowns.
     */
    private void onMonsterKilled(MonsterAi monster) {
        if (hero.mount != null) {
            // Progress counts only for the task's target type and only in mode 2.
            if (this.hero.mount.goal[0] == 1 && this.mode == 2 && this.hero.mount.statusCounters[0] == UiBuilder.parseIntSafe(monster.caption)) {
                ++this.hero.mount.statusCounters[2];
            }

            // stats[0] tallies ranks 10-13, stats[1] ranks 7-9 and stats[2] ranks 4-6.
            switch (monster.kind2) {
                case 4:
                case 5:
                case 6:
                    ++this.hero.mount.stats[2];
                    break;
                case 7:
                case 8:
                case 9:
                    ++this.hero.mount.stats[1];
                    break;
                case 10:
                case 11:
                case 12:
                case 13:
                    ++this.hero.mount.stats[0];
                    break;
                default:
                    break;
            }
        }

        // Every trigger 8 event for this type counts down; updateEvents fires it at 0.
        for (int i = 0; i < this.events.size(); ++i) {
            MissionEvent event = (MissionEvent) this.events.elementAt(i);
            if (event.trigger == 8 && event.killGoal[0] == UiBuilder.parseIntSafe(monster.caption)) {
                --event.killGoal[1];
            }
        }

    }

    /**
     * Item pickup bookkeeping for collect tasks and trigger 9 events. Skipped in mode 3, which has
     * no task.
     */
    private void onItemUsed(int itemId) {
        // Mode 3 has no task in hero.mount.
        if (this.mode != 3) {
            if (this.hero.mount.goal[0] == 2 && this.hero.mount.statusCounters[0] == itemId) {
                ++this.hero.mount.statusCounters[2];
            }

            for (int i = 0; i < this.events.size(); ++i) {
                MissionEvent event = (MissionEvent) this.events.elementAt(i);
                // itemGoal is read only for trigger 9 events, which parseEvents always fills.
                if (event.trigger == 9 && event.itemGoal[0] == itemId) {
                    --event.itemGoal[1];
                }
            }

        }
    }

    /**
     * Drops looted monsters and finished pickups, stepping the index back after each removal.
     */
    private void purgeRemoved() {
        for (int i = 0; i < this.battle.monsters.size(); ++i) {
            MonsterAi monster;
            if ((monster = (MonsterAi) this.battle.monsters.elementAt(i)).removed) {
                this.battle.monsters.removeElementAt(i);
                --i;
            }
        }

        // Pickups mark themselves finished.
        for (int i = 0; i < this.battle.items.size(); ++i) {
            BounceSprite pickup;
            if ((pickup = (BounceSprite) this.battle.items.elementAt(i)).finished) {
                this.battle.items.removeElementAt(i);
                --i;
            }
        }

    }

    /**
     * Floating item name above the hero, coloured by the item's quality; a table entry of 0 falls
     * back to a default colour.
     */
    private void addPickupFloat(BounceSprite pickup) {
        if (pickup.item != null) {
            RewardText ft = new RewardText();
            ft.item = pickup.item;
            // quality indexes the colour table, so it must be within its range.
            ft.color = ItemTemplate.bindColors[pickup.item.quality];
            if (ft.color == 0) {
                ft.color = 14935011;
            }
            // Shown 50 px above the hero's anchor.
            ft.pos[0] = hero.anchorX;
            ft.pos[1] = hero.anchorY - 50;
            floatTexts.addElement(ft);
        }
    }

    /**
     * Draws coin, exp and item texts rising over the map, clipped to the viewport and restored to
     * the full screen at the end.
     */
    private void drawFloatTexts(Graphics g) {
        // Clip keeps texts off the HUD outside the viewport.
        g.setClip(this.battle.viewport[0], this.battle.viewport[1], this.battle.viewport[2], this.battle.viewport[3]);
        // Map to screen offset.
        int x = -battle.camera[0] + battle.viewport[0];
        int y = -battle.camera[1] + battle.viewport[1];
        for (int i = 0; i < floatTexts.size(); ++i) {
            RewardText text = (RewardText) this.floatTexts.elementAt(i);
            String label = "";
            if (text.coins != 0) {
                label = label + "+" + text.coins + "\u94dc\u5e01 ";
            }

            if (text.exp != 0) {
                label = label + "+" + text.exp + "\u7ecf\u9a8c";
            }

            if (text.item != null) {
                label = label + text.item.label;
            }

            // Shadow text first, then plain text at the same spot.
            GameUtils.drawShadowText(g, label, text.pos[0] + x, text.pos[1] + y - text.rise, 33, 0, text.color, true);
            g.drawString(label, text.pos[0] + x, text.pos[1] + y - text.rise, 33);
            // Rises 1 px per frame; after passing 15 the first element of the list is removed.
            ++text.rise;
            if (text.rise > 15) {
                floatTexts.removeElementAt(0);
                --i;
            }
        }

        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
    }

    /**
     * Rebuilds NPCs from eight fields each: id, name, x, y, enabled, hp, defense and a look index.
     * The look index (0 to 4) selects both the sprite id and the kind2 from two parallel tables.
     */
    private void loadNpcs(String str) {
        this.battle.npcs.removeAllElements();
        String[] items = UiBuilder.splitString(str, '|');
        // Parallel tables indexed by the eighth field.
        byte[] kinds = new byte[]{16, 19, 20, 17, 18};
        int[] spriteIds = new int[]{6005, 6010, 6012, 6007, 6004};

        // Eight fields per NPC.
        for (int i = 0; i < items.length; i += 8) {
            Behavior npc = new Behavior();
            npc.caption = items[i];
            npc.name = items[i + 1];
            npc.anchorX = UiBuilder.parseIntSafe(items[i + 2]);
            npc.anchorY = UiBuilder.parseIntSafe(items[i + 3]);
            npc.enabled = UiBuilder.parseIntSafe(items[i + 4]) == 1;
            npc.baseMaxHp = UiBuilder.parseIntSafe(items[i + 5]);
            npc.currentHp = UiBuilder.parseIntSafe(items[i + 5]);
            npc.baseDefense = UiBuilder.parseIntSafe(items[i + 6]);
            // The sprite id is turned into an action code for the sprite loader.
            npc.baseId = Behavior.getActionCode(spriteIds[UiBuilder.parseIntSafe(items[i + 7])]);
            this.game.dialog.loadNpcSprites(npc, (byte) npc.baseId, (byte) 2);
            npc.kind2 = kinds[UiBuilder.parseIntSafe(items[i + 7])];
            this.battle.npcs.addElement(npc);
        }

    }

    /**
     * Effect 11: when a stat kind is given, every monster whose caption equals the event's id gets
     * the change; kind 0 goes to the hero, where applyStatChange has no case for it.
     */
    private void applyEventBuff(MissionEvent event) {
        // Captions are type ids, so all monsters of that type are changed.
        if (event.buff[0] != 0) {
            for (int i = 0; i < this.battle.monsters.size(); ++i) {
                MonsterAi monster;
                if ((monster = (MonsterAi) this.battle.monsters.elementAt(i)).caption.equals(String.valueOf(event.npcId))) {
                    this.applyStatChange(monster, event.buff[0], event.buff[1]);
                }
            }
            return;
        }

        // Kind 0 matches no case in applyStatChange.
        this.applyStatChange(this.hero, event.buff[0], event.buff[1]);
    }

    /**
     * Changes an equipment bonus by an event value. Kinds 3 to 14 come in add/subtract pairs for
     * bonuses 0 to 5: kind 3 adds to bonus 0, kind 8 subtracts from bonus 2. Other kinds do
     * nothing. resetStats puts all bonuses back to 0.
     */
    private void applyStatChange(PlayerCharacter unit, int kind, int value) {
        switch (kind) {
            // Kinds 1 and 2 have no effect.
            case 1:
                return;
            case 2:
                return;
            case 3:
                unit.equipBonuses[0].value += value;
                break;
            case 4:
                unit.equipBonuses[0].value -= value;
                break;
            case 5:
                unit.equipBonuses[1].value += value;
                break;
            case 6:
                unit.equipBonuses[1].value -= value;
                break;
            case 7:
                unit.equipBonuses[2].value += value;
                break;
            case 8:
                unit.equipBonuses[2].value -= value;
                break;
            case 9:
                unit.equipBonuses[3].value += value;
                break;
            case 10:
                unit.equipBonuses[3].value -= value;
                break;
            case 11:
                unit.equipBonuses[4].value += value;
                break;
            case 12:
                unit.equipBonuses[4].value -= value;
                break;
            case 13:
                unit.equipBonuses[5].value += value;
                break;
            case 14:
                unit.equipBonuses[5].value -= value;
            default:
                return;
        }
    }

    /**
     * Two stationary (speed 0) effects at the hit point. updateEffect removes them once their
     * animation finishes. The second effect differs for hero kind2 2.
     */
    private void spawnHitEffects(PlayerCharacter source) {
        PlayerCharacter hitA = new Trap();
        game.dialog.loadNpcSprites(hitA, (byte) 47, (byte) 0);
        hitA.baseMoveSpeed = 0;
        hitA.facingLeft = source.facingLeft;
        hitA.setPosition(source.anchorX, source.anchorY);
        int effectKind = 40;
        // Hero kind2 2 uses effect sprite 41 instead of 40.
        if (hero.kind2 == 2) {
            effectKind = 41;
        }

        PlayerCharacter hitB = new Trap();
        game.dialog.loadNpcSprites(hitB, (byte) effectKind, (byte) 0);
        hitB.baseMoveSpeed = 0;
        hitB.setPosition(source.anchorX, source.anchorY + 1);
        hitB.setAction(1);
        battle.effects.addElement(hitA);
        battle.effects.addElement(hitB);
    }

    /**
     * Turns a pending attack effect on a unit into a trap sprite. effectSlot holds x, y, sprite
     * kind, facing and strength; an x or y of 0 means nothing is pending.
     */
    private void spawnEffect(PlayerCharacter source) {
        // Called every tick for units, so it acts only when the slot has coordinates.
        if (source.effectSlot[0] != 0 && source.effectSlot[1] != 0) {
            Trap effect = new Trap();
            effect.name = "";
            effect.setPosition(source.effectSlot[0], source.effectSlot[1]);
            // Kind 23 appears 80 px above the hero.
            if (source.effectSlot[2] == 23) {
                effect.setPosition(hero.anchorX, hero.anchorY - 80);
            }

            game.dialog.loadNpcSprites(effect, (byte) source.effectSlot[2], (byte) 0);
            effect.setFacing(source.effectSlot[3]);
            effect.setAction(1);
            effect.strength = source.effectSlot[4];
            // The trap shares the source's statSlots array, so later changes to the source show in
            // the trap.
            effect.statSlots = source.statSlots;
            // Projectile kinds get a speed by grade: grade 1 is 8, each grade adds 2, up to 16 at
            // grade 5; other kinds keep speed 0 and stay in place.
            switch (source.effectSlot[2]) {
                case 14:
                case 15:
                case 21:
                case 22:
                case 38:
                    if (source.snowGrade == 1) {
                        effect.baseMoveSpeed = 8;
                    } else if (source.snowGrade == 2) {
                        effect.baseMoveSpeed = 10;
                    } else if (source.snowGrade == 3) {
                        effect.baseMoveSpeed = 12;
                    } else if (source.snowGrade == 4) {
                        effect.baseMoveSpeed = 14;
                    } else if (source.snowGrade == 5) {
                        effect.baseMoveSpeed = 16;
                    }
                    break;
                default:
                    break;
            }

            // Units of kind 1 and 2 make friendly traps; all others make traps that hurt the hero.
            effect.hostile = source.kind != 1 && source.kind != 2;
            battle.effects.addElement(effect);
        }
    }

    /**
     * Runs one trap for a tick: hostile traps hit the hero once and hit allies, friendly traps
     * only make monsters dodge. Stationary traps go away when their animation ends, moving ones at
     * the left or right room edge.
     */
    private void updateEffect(Widget entity) {
        if (entity.kind == 5) {
            Trap trap;
            // Only kind 5 sprites are traps.
            if ((trap = (Trap) entity).hostile) {
                // hasHit limits each hostile trap to one hit on the hero; action 21 avoids it.
                if (hero.hasHurtBox && trap.hasAttackBox && hero.action != 21
                        && !trap.hasHit
                        && GameUtils.rectsOverlap(hero.hurtBox[0], hero.hurtBox[1], hero.hurtBox[2], hero.hurtBox[3], trap.attackBox[0], trap.attackBox[1], trap.attackBox[2], trap.attackBox[3])) {
                    addPressure(25);
                    hero.tryDodge(trap);
                    int damage = trap.calculateDamage(hero);
                    hero.currentHp -= damage;
                    // Set after the hit so later ticks skip the hero.
                    trap.hasHit = true;
                }

                // Allies have no hasHit check, so a trap can hit a following ally on every tick it
                // overlaps.
                for (int i = 0; i < battle.allies.size(); ++i) {
                    DragSprite ally = (DragSprite) battle.allies.elementAt(i);
                    if (trap.hasAttackBox && ally.hasHurtBox
                            && GameUtils.rectsOverlap(trap.attackBox[0], trap.attackBox[1], trap.attackBox[2], trap.attackBox[3], ally.hurtBox[0], ally.hurtBox[1], ally.hurtBox[2], ally.hurtBox[3])
                            && !ally.dead) {
                        if (ally.action != 5) {
                            ally.tryDodge(trap);
                        }

                        // Only following allies lose hp.
                        if (ally.following) {
                            ally.currentHp -= trap.calculateDamage(ally);
                        }
                    }
                }

            } else {
                // Kind 39 stays with the hero.
                if (trap.kind2 == 39) {
                    trap.setPosition(hero.anchorX, hero.anchorY + 2);
                }

                // Friendly traps only trigger the monsters' dodge; damage is not subtracted here.
                for (int i = 0; i < battle.monsters.size(); ++i) {
                    PlayerCharacter monster;
                    if ((monster = (MonsterAi) battle.monsters.elementAt(i)).hasHurtBox && trap.hasAttackBox
                            && GameUtils.rectsOverlap(monster.hurtBox[0], monster.hurtBox[1], monster.hurtBox[2], monster.hurtBox[3], trap.attackBox[0], trap.attackBox[1], trap.attackBox[2], trap.attackBox[3])) {
                        monster.tryDodge(trap);
                    }
                }
            }

            // Speed 0 traps last for one animation.
            if (trap.baseMoveSpeed == 0) {
                if (trap.animationDone) {
                    battle.effects.removeElement(entity);
                }
            } else if (entity.anchorX <= this.battle.bounds[0] || entity.anchorX >= this.battle.bounds[0] + this.battle.bounds[2] - 1) {
                // Moving traps are removed at the horizontal bounds of the room.
                battle.effects.removeElement(entity);
            }
        }
    }

    /**
     * Picks the music track from the spawn map number: 1..16 or 45 and above use 2, 17..30 use 4,
     * 31..36 use 6, 37..44 use 8. Values of 0 or below select nothing.
     */
    private void playMapMusic() {
        // Reads the map stored in returnPoint[0], so the music depends on where the hero entered
        // from.
        if (hero.returnPoint[0] >= 1 && hero.returnPoint[0] <= 16 || hero.returnPoint[0] >= 45) {
            game.musicPlayer.playTrack(2);
        } else if (hero.returnPoint[0] >= 17 && hero.returnPoint[0] <= 30) {
            game.musicPlayer.playTrack(4);
        } else if (hero.returnPoint[0] >= 31 && hero.returnPoint[0] <= 36) {
            game.musicPlayer.playTrack(6);
        } else if (hero.returnPoint[0] >= 37 && hero.returnPoint[0] <= 44) {
            game.musicPlayer.playTrack(8);
        }

    }

    /**
     * Sets the hero's debuff slots 45, 47 and 49 each tick to the strongest value among living
     * monsters, so a debuff lapses when its source dies.
     */
    private void updateMonsterAuras() {
        int[] stats = {45, 47, 49};

        // Cleared first so the maximum below starts from 0.
        for (int i = 0; i < stats.length; ++i) {
            hero.statSlots[stats[i]].debuff = 0;
        }

        // Dead monsters are skipped.
        for (int i = 0; i < battle.monsters.size(); ++i) {
            PlayerCharacter monster;
            if (!(monster = (MonsterAi) battle.monsters.elementAt(i)).dead) {
                for (int j = 0; j < stats.length; ++j) {
                    if (monster.statSlots[stats[j]].value > hero.statSlots[stats[j]].debuff) {
                        hero.statSlots[stats[j]].debuff = monster.statSlots[stats[j]].value;
                        hero.statSlots[stats[j]].active = 1;
                    }
                }
            }
        }

    }

    /**
     * Called once per frame. Input and loading come first; when the room is live it runs camera,
     * sync, combat, allies, events, auras, spawning and completion in that order, then updates
     * sprites by kind.
     */
    public final void tick() {
        // Input first, so moves chosen this frame take effect in the same tick.
        update();
        onShow();

        // Everything below needs a built room.
        if (this.game.stateChanged) {
            this.battle.centerOn(this.hero);
            reportPlayerState(this.hero);

            // Monster updates hold the game's lock.
            synchronized (this.game) {
                updateAllMonsters();
            }

            // After monsters, so hits from this tick decide deaths here.
            updateAlliesAndHero();
            reportHeroInfo();
            reportKills();
            updateEvents();
            this.updateMonsterAuras();
            spawnIfNeeded();
            finishIfDone();
            // Zeroed before the sprite pass, so pendingHits counts only pickups collected in this
            // tick.
            this.pendingHits = 0;
            // Sprites freeze while a popup is shown.
            if (!this.display.hasHero) {
                for (int i = 0; i < this.battle.sprites.size(); ++i) {
                    Widget sprite;
                    // Sprites are dispatched by kind: 1 and 2-4 are units, 5 traps and 6 pickups.
                    switch ((sprite = (Widget) this.battle.sprites.elementAt(i)).kind) {
                        // Kind 1 moves before spawning its effect, kinds 2-4 spawn first.
                        case 1:
                            sprite.tick(this.battle.terrain);
                            this.spawnEffect((PlayerCharacter) sprite);
                            break;
                        case 2:
                        case 3:
                        case 4:
                            this.spawnEffect((PlayerCharacter) sprite);
                            sprite.tick(this.battle.terrain);
                            break;
                        // Traps are handled before they move.
                        case 5:
                            this.updateEffect(sprite);
                            sprite.tick(this.battle.terrain);
                            break;
                        // Pickups only need the touch check.
                        case 6:
                            this.tryCollectPickup((BounceSprite) sprite);
                            break;
                        default:
                            break;
                    }
                }
            }

            // Team message for quest pickups collected this tick.
            if (this.pendingHits > 0 && this.hero.teamMembers.size() > 0) {
                this.game.sendString(357, "3|" + this.hero.mount.statusCounters[0] + "|" + this.pendingHits);
            }

            // For hero kind2 2 the screen shakes on fixed frames of certain actions.
            if (this.hero.kind2 == 2
                    && (this.hero.action == 12 && this.hero.actionFrame == 6 || this.hero.action == 16 && this.hero.actionFrame == 6 || this.hero.action == 21 && this.hero.actionFrame == 59 || this.hero.action == 31 && this.hero.actionFrame == 6 || this.hero.action == 33 && this.hero.actionFrame == 59 || this.hero.action == 34 && this.hero.actionFrame == 59)) {
                this.battle.shake();
            }

        }
    }

    /**
     * talkingNpc is the topmost sprite if it is an enabled NPC (kind 3), otherwise null.
     */
    private void selectNpc(Widget widget) {
        talkingNpc = null;
        Behavior npc;
        // Checked every frame, so walking away from the NPC clears it.
        if (widget != null && widget.kind == 3 && (npc = (Behavior) widget).enabled) {
            talkingNpc = npc;
        }
    }

    /**
     * Builds the hero's mana, capped at 1000: 25 for each hit taken and 5 for each hit dealt.
     */
    private void addPressure(int amount) {
        hero.mana += amount;
        if (hero.mana > 1000) {
            hero.mana = 1000;
        }
    }

    /**
     * Adds at most one monster per tick while fewer than maxNearby are alive. Doors are tried in
     * order; each tries one random quota row, and the first door whose row still has monsters
     * spawns one there and stops.
     */
    private void spawnIfNeeded() {
        // While the cooldown runs nothing is counted.
        if (spawnCooldown > 0) {
            spawnCooldown -= GameConfig.cellSize;
            return;
        }
        // Dead monsters that are still posed or not yet reported do not count toward the limit.
        int alive = 0;
        for (int i = 0; i < battle.monsters.size(); i++) {
            MonsterAi monster;
            if (!(monster = (MonsterAi) battle.monsters.elementAt(i)).dead) {
                alive++;
            }
        }
        // No quota means spawning is off; at the limit nothing is added. With a limit of 10 and 7
        // alive, three ticks add three monsters.
        if (spawnQuota != null && alive < maxNearby) {
            int missing = maxNearby - alive;
            spawnCooldown = 0;
            // One random row per door; a door whose row is used up lets the next door try.
            for (int i = 0; i < battle.doors.length; i++) {
                int pick;
                // The index check guards the row read.
                if ((pick = GameUtils.randomInt(0, spawnQuota.length - 1)) < spawnQuota.length && spawnQuota[pick][1] > 0) {
                    MonsterAi monster = new MonsterAi();
                    EnemyInfo info = (EnemyInfo) enemyTypes.get(String.valueOf(spawnQuota[pick][0]));
                    applyEnemyType(monster, info);
                    game.dialog.loadNpcSprites(monster, monster.kind2, monster.snowGrade);
                    battle.placeAtDoor(monster, battle.doors[i]);
                    // One from the row's remaining count, so it reaches 0 and stays there.
                    spawnQuota[pick][1]--;
                    battle.monsters.addElement(monster);
                    GameUtils.logMessage("\u5728\u95e8" + battle.doors[i] + "\u52a0\u5165\u65b0\u654c\u4eba" + info.id
                            + ",\u76ee\u524d\u654c\u4eba\u5269\u4e0b" + spawnQuota[pick][1]);
                    // Both branches return, so a tick never spawns more than one.
                    if (missing <= 0) {
                        return;
                    }
                    return;
                }
            }
        }
    }

    /**
     * Copies an EnemyInfo into a monster. The type code is turned into a rank by its position in a
     * fixed table; type 12 is rank 4, type 21 rank 7, type 31 rank 11, and an unlisted type gets
     * 0. That rank goes into kind2, which decides rewards, portraits and kill tallies. info must
     * not be null.
     */
    private void applyEnemyType(MonsterAi monster, EnemyInfo info) {
        // The position in this table is the rank used everywhere as kind2.
        int[] types = {0, 1, 2, 3, 12, 11, 13, 21, 22, 23, 32, 31, 33, 34, 14, 15};
        int rank = 0;
        // Unknown types keep rank 0.
        for (int i = 0; i < types.length; i++) {
            if (types[i] == info.type) {
                rank = i;
                break;
            }
        }
        monster.name = info.name;
        monster.level = info.level;
        // Room bounds arrive as x, y, width, height and are stored as two corners.
        monster.bounds[0] = battle.bounds[0];
        monster.bounds[1] = battle.bounds[1];
        monster.bounds[2] = battle.bounds[0] + battle.bounds[2];
        monster.bounds[3] = battle.bounds[1] + battle.bounds[3];
        monster.caption = String.valueOf(info.id);
        monster.info = info;
        monster.currentHp = info.hp;
        monster.baseMaxHp = monster.currentHp;
        monster.strength = info.attack;
        monster.baseDefense = info.defense;
        // Rank, not the raw type code.
        monster.kind2 = (byte) rank;
        // Difficulty doubles as snowGrade, which selects name colours and projectile speed.
        monster.snowGrade = (byte) info.difficulty;
        // Buff lists are groups of four: stat id, value, target, chance.
        if (info.buffs != null) {
            for (int i = 0; i < info.buffs.length; i++) {
                if (info.buffs[i] != null) {
                    for (int j = 0; j < info.buffs[i].length; j += 4) {
                        // Stat ids 44 to 49 have their target forced to 4 in the shared EnemyInfo,
                        // so every later monster of the type sees 4 too.
                        switch (info.buffs[i][j]) {
                            case 44:
                            case 45:
                            case 46:
                            case 47:
                            case 48:
                            case 49:
                                info.buffs[i][j + 2] = 4;
                                break;
                            default:
                                break;
                        }
                        GameUtils.logMessage("BUFF:" + info.buffs[i][j] + " \u6548\u679c\u503c:" + info.buffs[i][j + 1]
                                + " \u4f5c\u7528\u5bf9\u8c61:" + info.buffs[i][j + 2] + " \u6982\u7387:" + info.buffs[i][j + 3]);
                        // Each buff is applied through setStatus.
                        monster.setStatus(info.buffs[i][j], 0, info.buffs[i][j + 1], info.buffs[i][j + 3], info.buffs[i][j + 2]);
                        // Stat 30 is made permanent: full chance and 9999000 ms remaining.
                        if (info.buffs[i][j] == 30) {
                            monster.statSlots[info.buffs[i][j]].chance = 10000;
                            monster.statSlots[info.buffs[i][j]].remaining = 9999000;
                            monster.statSlots[info.buffs[i][j]].value = info.buffs[i][j + 1];
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks every event's trigger once per tick and fires those whose condition holds.
     * runEventAction removes a fired event, so the event after it moves into slot i and is checked
     * on the next tick.
     */
    private void updateEvents() {
        for (int i = 0; i < events.size(); i++) {
            MissionEvent event;
            switch ((event = (MissionEvent) events.elementAt(i)).trigger) {
                // Timers run only once started by an effect 7 event, while the task is not
                // completed, the hero is alive and no dialog is open.
                case 1:
                case 2:
                    // All four conditions must hold for the timer to count down.
                    if (!hero.mount.completed && !hero.dead && event.timing && battleState == 0) {
                        event.timeLeft -= GameConfig.cellSize;
                        // Whole seconds left for the HUD, truncated: 2999 ms shows 2.
                        countdownSec = (int) (event.timeLeft / 1000L);
                        if (event.timeLeft <= 0L) {
                            countdownSec = 0;
                            runEventAction(event);
                        }
                    }
                    break;
                // Morale at or above the limit; the limit is already multiplied by 10.
                case 3:
                    if (morale >= event.moraleLimit) {
                        runEventAction(event);
                    }
                    break;
                case 4:
                    if (morale <= event.moraleLimit) {
                        runEventAction(event);
                    }
                    break;
                // Rage triggers also clear eventPending, hiding the rage bar.
                case 5:
                    if (rage >= event.occupyLimit) {
                        runEventAction(event);
                        eventPending = false;
                    }
                    break;
                case 6:
                    if (rage <= event.occupyLimit) {
                        runEventAction(event);
                        eventPending = false;
                    }
                    break;
                // The hero's anchor point inside the event area.
                case 7:
                    if (GameUtils.rectsOverlap(hero.anchorX, hero.anchorY, 1, 1, event.area[0], event.area[1], event.area[2], event.area[3])) {
                        runEventAction(event);
                    }
                    break;
                // Kill and item goals fire when their remaining count reaches 0 or below.
                case 8:
                    if (event.killGoal[1] <= 0) {
                        runEventAction(event);
                    }
                    break;
                case 9:
                    if (event.itemGoal[1] <= 0) {
                        runEventAction(event);
                    }
                    break;
                // Fires for each dead following ally; a removed event is no longer in the list on
                // the next tick.
                case 11:
                    for (int j = 0; j < battle.allies.size(); j++) {
                        DragSprite ally;
                        if ((ally = (DragSprite) battle.allies.elementAt(j)).dead && ally.following) {
                            runEventAction(event);
                        }
                    }
                    break;
                // HP below the given percent of max hp.
                case 12:
                    if (hero.currentHp < GameUtils.scalePercent(hero.getMaxHp(), event.hpPercent)) {
                        runEventAction(event);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws one icon per active effect group from the right edge, six per row and 20 px per row
     * from y 66. Each group is a list of stat ids that share one icon; the first active id in a
     * group is shown. hudBaseY is set to 86 here for the target panel and combo banner.
     */
    private void drawBuffIcons(Graphics graphics) {
        // Blink phase, used for effects about to expire.
        animTick++;
        if (animTick > 10) {
            animTick = 0;
        }
        // Row g of this table uses column g of the icon sheet, 20 px wide.
        int[][] groups = {{65, 7, 44, 4, 6}, {66, 11, 46, 8}, {20, 48}, {18}, {5, 45}, {10, 47}, {49, 21}, {28}, {27, 54},
                {26, 56}, {32, 55}, {13}};
        int col = 0;
        int y = 66;
        // A fixed value regardless of how many icon rows are drawn.
        hudBaseY = 86;
        // Only one icon per group; break ends the search at the first active id.
        for (int group = 0; group < groups.length; group++) {
            int slot = 0;
            // Moves to the next id in the group until one is active.
            while (slot < groups[group].length) {
                // Skipped when the slot has no debuff, value or time, or when it is not active 1
                // or 3 and not a debuff.
                if (hero.statSlots[groups[group][slot]].debuff <= 0 && hero.statSlots[groups[group][slot]].value <= 0 && hero.statSlots[groups[group][slot]].remaining <= 0
                        || hero.statSlots[groups[group][slot]].active != 1 && hero.statSlots[groups[group][slot]].active != 3 && !hero.statSlots[groups[group][slot]].isDebuff) {
                    slot++;
                    continue;
                }
                // 即将结束时闪烁
                boolean visible = hero.statSlots[groups[group][slot]].remaining < 30000 && animTick > 5
                        || hero.statSlots[groups[group][slot]].remaining == 0 || hero.statSlots[groups[group][slot]].remaining >= 30000;
                // Under 30 seconds left the icon shows only during the later blink phase;
                // remaining 0 counts as permanent and always shows.
                if (visible) {
                    // The icon is placed from the right edge, 23 px per column.
                    GameUtils.drawImageRegion(graphics, game.dialog.buffIconImage, group * 20, 0, 20, 17, 0, GameConfig.screenWidth - 5 - col * 23, y, 40);
                    // Groups 0, 1, 2 and 11 get an up marker, 4 to 6 a down marker.
                    if (group == 0 || group == 1 || group == 2 || group == 11) {
                        graphics.drawImage(game.dialog.buffUpImage, GameConfig.screenWidth - col * 23, y, 40);
                    }
                    if (group == 4 || group == 5 || group == 6) {
                        graphics.drawImage(game.dialog.buffDownImage, GameConfig.screenWidth - col * 23, y, 40);
                    }
                    // For groups 8 to 10 only the second id gets the third marker.
                    if ((group == 8 || group == 9 || group == 10) && slot == 1) {
                        graphics.drawImage(game.dialog.buffNoneImage, GameConfig.screenWidth - col * 23 - 3, y, 40);
                    }
                }
                // A new row after six icons.
                if (++col > 5) {
                    col = 0;
                    y += 20;
                }
                // Leaves the group after the first active id.
                break;
            }
        }
    }

    /**
     * Reports a finished quest once every dead monster has played its death pose and all kill
     * reports have been sent, so the server has the kills before the result.
     */
    private void finishIfDone() {
        // A dead monster not yet reported means its death pose is still playing.
        for (int i = 0; i < battle.monsters.size(); i++) {
            MonsterAi monster;
            if ((monster = (MonsterAi) battle.monsters.elementAt(i)).dead && !monster.reported) {
                return;
            }
        }
        // Runs once: finishPending is cleared with the report.
        if (finishPending && deadMonsters.size() == 0) {
            game.cityScene.reportQuestResult();
            finishPending = false;
        }
    }

    /**
     * Builds the menu for the current mode: character info first, task entries only in mode 2 with
     * an unfinished task, team status only in modes 4 and 5, and exit last.
     */
    private void buildMenu(ScrollMenu menu) {
        Vector items = new Vector();
        items.addElement(menuLabels[1]);
        // Switches on the renderer's mode, copied from mode in updateBattle.
        switch (battle.mode) {
            case 2:
                if (hero.mount != null && !hero.mount.completed) {
                    items.addElement(menuLabels[0]);
                    items.addElement(menuLabels[4]);
                }
                break;
            case 4:
            case 5:
                items.addElement(menuLabels[2]);
                break;
            default:
                break;
        }
        // Exit is always present.
        items.addElement(menuLabels[3]);
        menu.setItems(UiBuilder.vectorToStrings(items, 0, true));
    }

    /**
     * Gives every living monster a long cooldown so the fight stops behind the end banner.
     */
    private void freezeMonsters() {
        for (int i = 0; i < battle.monsters.size(); i++) {
            MonsterAi monster;
            if (!(monster = (MonsterAi) battle.monsters.elementAt(i)).dead) {
                monster.startCooldown(20000);
            }
        }
    }

    /**
     * Stops the hero and every living monster, giving monsters about ten seconds of cooldown
     * (10000 ms divided by the frame length).
     */
    private void resetActions() {
        hero.actionFrame = 0;
        hero.action = 0;
        for (int i = 0; i < battle.monsters.size(); i++) {
            MonsterAi monster;
            if (!(monster = (MonsterAi) battle.monsters.elementAt(i)).dead) {
                monster.startCooldown(10000 / GameConfig.cellSize);
                monster.actionFrame = 0;
                monster.action = 0;
            }
        }
    }

    /**
     * Applies one event's effect, then removes the event so it never fires again. Effects without
     * a case only get removed.
     */
    private void runEventAction(MissionEvent event) {
        switch (event.effect) {
            // Success: freezes the fight, clears event stat changes, shows banner stages 0 to 3,
            // and marks the quest for finishIfDone.
            case 1:
                introTimer = 0;
                hero.mount.completed = true;
                freezeMonsters();
                resetActions();
                resetStats();
                introStages = new int[]{0, 1, 2, 3};
                finishPending = true;
                battle.startFade();
                hero.action = 0;
                hero.actionFrame = 0;
                break;
            // Failure through endFight, then stats and actions are reset.
            case 2:
                endFight();
                resetStats();
                resetActions();
                break;
            case 3:
                openHelpDialog(event);
                break;
            // Doors are numbered from 1, so door 3 opens index 2.
            case 4:
                for (int i = 0; i < event.doors.length; i++) {
                    battle.setDoor(event.doors[i] - 1, true);
                    GameUtils.logMessage("\u6253\u5f00\u95e8:" + (event.doors[i] - 1));
                }
                // With a team, sub-type 4 of packet 357 makes teammates in the same room run their
                // own door events.
                if (hero.teamMembers.size() > 0) {
                    game.sendString(357, "4|" + hero.roomIndex);
                }
                game.keyHandler.showRoadOpened();
                break;
            // Closes the listed doors.
            case 5:
                for (int i = 0; i < event.doors.length; i++) {
                    battle.setDoor(event.doors[i] - 1, false);
                }
                break;
            // Starts every event that has a time set.
            case 7:
                for (int i = 0; i < events.size(); i++) {
                    MissionEvent other;
                    if ((other = (MissionEvent) events.elementAt(i)).timeLeft != 0L) {
                        other.timing = true;
                    }
                }
                break;
            // Moves hidden pickups with this key into battle.items; i-- makes up for the removal.
            case 9:
                for (int i = 0; i < hiddenPickups.size(); i++) {
                    BounceSprite pickup;
                    if (UiBuilder.parseIntSafe((pickup = (BounceSprite) hiddenPickups.elementAt(i)).caption) == event.itemKey) {
                        battle.items.addElement(pickup);
                        hiddenPickups.removeElementAt(i--);
                    }
                }
                break;
            // A stat change for the hero.
            case 10:
                applyStatChange(hero, event.buff[0], event.buff[1]);
                break;
            case 11:
                applyEventBuff(event);
                break;
            // Experience already adjusted at parse time.
            case 12:
                hero.exp += event.expReward;
                break;
            // Stops the fight and all further spawning.
            case 13:
                freezeMonsters();
                spawnQuota = null;
                break;
            // Enables the first NPC with this id.
            case 14:
                for (int i = 0; i < battle.npcs.size(); i++) {
                    Behavior npc;
                    if (UiBuilder.parseIntSafe((npc = (Behavior) battle.npcs.elementAt(i)).caption) == event.npcToShow) {
                        npc.enabled = true;
                        break;
                    }
                }
                break;
            // Turns an NPC into a following ally. If the NPC exists its caption, stats and
            // position are copied and it leaves the NPC list; otherwise the follower starts at the
            // hero with default stats.
            case 15: {
                // Speed 4, following the hero.
                DragSprite follower = new DragSprite();
                follower.setPosition(hero.anchorX, hero.anchorY);
                follower.baseMoveSpeed = 4;
                follower.following = true;
                int i = 0;
                // Stops at the first NPC with the id.
                while (i < battle.npcs.size()) {
                    Behavior npc;
                    if (UiBuilder.parseIntSafe((npc = (Behavior) battle.npcs.elementAt(i)).caption) != event.npcId) {
                        i++;
                        continue;
                    }
                    follower.caption = npc.caption;
                    follower.name = npc.name;
                    follower.currentHp = npc.currentHp;
                    follower.baseMaxHp = npc.baseMaxHp;
                    follower.baseDefense = npc.baseDefense;
                    follower.kind2 = npc.kind2;
                    follower.setPosition(npc.anchorX, npc.anchorY);
                    battle.npcs.removeElementAt(i);
                    break;
                }
                // Sprites load even when no NPC matched.
                game.dialog.loadNpcSprites(follower, follower.kind2, (byte) 2);
                battle.allies.addElement(follower);
                break;
            }
            // Removes the first NPC and the first ally with this id.
            case 16:
                for (int i = 0; i < battle.npcs.size(); i++) {
                    Behavior npc;
                    if (UiBuilder.parseIntSafe((npc = (Behavior) battle.npcs.elementAt(i)).caption) == event.npcId) {
                        battle.npcs.removeElementAt(i);
                        break;
                    }
                }
                for (int i = 0; i < battle.allies.size(); i++) {
                    PlayerCharacter ally;
                    if (UiBuilder.parseIntSafe((ally = (PlayerCharacter) battle.allies.elementAt(i)).caption) == event.npcId) {
                        battle.allies.removeElementAt(i);
                        break;
                    }
                }
                break;
            default:
                break;
        }
        // Runs for every effect, including unknown ones.
        events.removeElement(event);
    }

    /**
     * Opens a help text with the event's two notices. battleState 1 sends keys to handleDialogEnd,
     * and since dialogSteps is null the first finished page closes it.
     */
    private void openHelpDialog(MissionEvent event) {
        TypewriterText text = new TypewriterText("", false);
        text.visible2 = false;
        text.colors2[0] = 16563317;
        text.indicatorImages = game.dialog.sheetImages;
        text.setAnchor(20);
        text.setPosition(2, GameConfig.screenHeight - 72);
        text.showIndicator = true;
        // The notices are formatted with the hero's name.
        text.setText(CityScene.formatDialog(hero.name, event.notice[0], event.notice[1]));
        Label speaker = new Label(GameUtils.loadImage("/img/ui/textdark01.png"), "\u6218\u573a\u5e2e\u52a9\u8005");
        speaker.setPosition(39, text.top - 1);
        speaker.textColor = 16508583;
        speaker.setAnchor(36);
        speaker.frameHeight = 0;
        // Dialog mode pauses monsters and stops timers.
        battleState = 1;
        display.add(text);
        display.add(speaker);
        display.select(1);
        hero.setAction(0);
        // Tells drawHints to draw the fixed portrait.
        showCityIcon = true;
    }

    /**
     * Groups the dialog parts into lines of three: portrait code, speaker, text; six parts make
     * two lines. Names are put in with formatDialog, so talkingNpc must be set.
     */
    private void loadDialogSteps(String[] parts) {
        // Integer division drops an incomplete trailing group.
        dialogSteps = new String[parts.length / 3][3];
        int row = 0;
        for (int i = 0; i < parts.length; i += 3) {
            dialogSteps[row][0] = parts[i];
            // Names of the hero and the NPC being talked to.
            dialogSteps[row][1] = CityScene.formatDialog(hero.name, talkingNpc.name, parts[i + 1]);
            dialogSteps[row][2] = CityScene.formatDialog(hero.name, talkingNpc.name, parts[i + 2]);
            row++;
        }
    }

    /**
     * Shows the first dialog line with its speaker label and moves to dialog mode; the widgets are
     * added after the current ones and selection moves to index 1.
     */
    private void startDialog() {
        game.dialog.resetSelection(0);
        dialogStep = 0;
        TypewriterText text = new TypewriterText("", false);
        text.visible2 = false;
        text.colors2[0] = 16563317;
        text.indicatorImages = game.dialog.sheetImages;
        text.setAnchor(20);
        text.setPosition(2, GameConfig.screenHeight - 72);
        text.setText(dialogSteps[dialogStep][2]);
        Label speaker = new Label(game.dialog.toggleImages[1], dialogSteps[dialogStep][1]);
        speaker.setPosition(39, text.top - 1);
        speaker.textColor = 16508583;
        speaker.setAnchor(36);
        speaker.frameHeight = 0;
        // NPC talk uses the portraits from dialogSteps, not the fixed helper portrait.
        showCityIcon = false;
        battleState = 1;
        display.add(text);
        display.add(speaker);
        display.select(1);
    }

    /**
     * Counts a hit toward the combo. A hit after the banner expired starts a new chain at 1; hits
     * within 50 ticks keep counting: three quick hits show 3.
     */
    private void startComboTimer() {
        // An expired chain restarts from zero before this hit is counted.
        if (comboTicks >= 50) {
            comboTicks = 50;
            comboCount = 0;
        }
        // Big digits again for three frames.
        comboHits = 0;
        comboCount++;
        comboTicks = 0;
    }

    /**
     * Counts endTimer down and leaves the room when it runs out. The countdown is shown only for a
     * completed task; an unfinished one has its timer zeroed, so it leaves on this same call.
     */
    private void drawExitCountdown(Graphics graphics) {
        if (endTimer > 0) {
            // With no task the timer runs without text.
            if (hero.mount != null) {
                if (hero.mount.completed) {
                    graphics.setColor(16777215);
                    GameUtils.drawShadowText(graphics, "\u56de\u57ce\u5012\u8ba1\u65f6:" + endTimer / 1000 + "\u79d2",
                            GameConfig.screenWidth / 2, 95, 17, 16777215, 0, true);
                } else {
                    // Forces the exit on this call.
                    endTimer = 0;
                }
            }
            // The subtraction makes a zeroed timer negative, so the check below fires.
            endTimer -= GameConfig.cellSize;
            // Leaving: missionDone first, so the type 22 reply completes the exit.
            if (endTimer <= 0) {
                missionDone = true;
                // Mode 3 and modes 4 and 5 ask the server with packet 22 (4 and 5 by team room);
                // other modes return locally.
                if (mode != 4 && mode != 5) {
                    if (mode == 3) {
                        game.dialog.showConnecting();
                        game.sendString(22, mode + "|" + hero.mapIndex + "|" + hero.roomIndex);
                    } else {
                        resetState();
                        returnToCity();
                    }
                } else {
                    game.dialog.showConnecting();
                    game.sendString(22, mode + "|" + hero.mount.teamRoom + "|" + hero.roomIndex);
                }
                endTimer = 0;
            }
        }
    }

    /**
     * targetCode lists cells as two-digit numbers, 20 to a row, each cell 8 px wide and 7 px tall.
     * The hero's cell is the last two digits of hero.roomIndex: 10317 gives 17. Exits come in records of 4
     * (cell, gate, map y, map x); the two gates used are the first two records, and their map y
     * indexes mapNames.
     */
    private void drawMapSelect(Graphics graphics) {
        // Black background over the fixed 240x430 area before the frame and widgets.
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 430);
        game.dialog.drawBackground(graphics, false);
        display.drawAll(graphics);
        game.dialog.drawLevelIndicators(graphics, -1, 1, false);
        int cellCount = 0;
        int col = 0;
        int row = 0;
        // Centres the 160 px grid: a 240 px screen gives 20.
        int offsetX = (GameConfig.screenWidth - 160) / 4;
        int selfX = -1;
        int selfY = -1;
        String room = String.valueOf(hero.roomIndex);
        // Two gates: [0] cell, [1] x, [2] y, [3] map number used for the name.
        int[][] gates = new int[2][4];
        gates[0][0] = battle.exits[0];
        gates[1][0] = battle.exits[4];
        gates[0][3] = battle.exits[2];
        gates[1][3] = battle.exits[6];
        // The last two digits of the room number: 10317 gives 17.
        int current = UiBuilder.parseIntSafe(room.substring(room.length() - 2));
        // Reads two digits at a time; a non-zero cell also skips the next two digits and takes two
        // columns.
        for (int i = 0; i < targetCode.length(); i += 2) {
            int cell;
            // Cell 0 is an empty slot that moves one column without drawing.
            if ((cell = UiBuilder.parseIntSafe(targetCode.substring(i, i + 2))) != 0) {
                // The hero's cell has its own colour.
                graphics.setColor(current == cell ? 14392648 : 16500608);
                graphics.fillRect(col * 8 + 18 + offsetX, row * 7 + 90, 16, 7);
                graphics.setColor(10035712);
                graphics.drawRect(col * 8 + 18 + offsetX, row * 7 + 90, 16, 7);
                // Remembers the hero's cell for the marker, 8 px in and 8 px down.
                if (current == cell) {
                    selfX = col * 8 + 18 + 8;
                    selfY = row * 7 + 90 + 8;
                }
                // Positions of the two gates are found in the same pass; a gate whose cell is not
                // listed stays at 0,0.
                if (cell == gates[0][0]) {
                    gates[0][1] = col * 8 + 18 + 8;
                    gates[0][2] = row * 7 + 90;
                }
                if (cell == gates[1][0]) {
                    gates[1][1] = col * 8 + 18 + 8;
                    gates[1][2] = row * 7 + 90;
                }
                // Skips the partner digits of a drawn cell.
                i += 2;
                cellCount++;
                col++;
            }
            // Columns count 20 per row before wrapping.
            cellCount++;
            col++;
            // A drawn cell adds two, so the count can jump past 20; the row still wraps.
            if (cellCount >= 20) {
                cellCount = 0;
                row++;
                col = 0;
            }
        }
        graphics.setColor(10035712);
        // Gate name goes to the left of gates in the left half and to the right otherwise.
        graphics.drawImage(game.dialog.explainImages[2], gates[0][1] + offsetX, gates[0][2] + 7, 33);
        graphics.drawString(mapNames[gates[0][3]], gates[0][1] + offsetX < GameConfig.screenWidth / 2 ? gates[0][1] + offsetX - 8 - 3 : gates[0][1] + offsetX + 8 + 3,
                gates[0][2] - 8, Graphics.TOP | (gates[0][1] + offsetX < GameConfig.screenWidth / 2 ? Graphics.RIGHT : Graphics.LEFT));
        graphics.drawImage(game.dialog.explainImages[2], gates[1][1] + offsetX, gates[1][2] + 7, 33);
        graphics.drawString(mapNames[gates[1][3]], gates[1][1] + offsetX < GameConfig.screenWidth / 2 ? gates[1][1] + offsetX - 8 - 3 : gates[1][1] + offsetX + 8 + 3,
                gates[1][2] - 8, Graphics.TOP | (gates[1][1] + offsetX < GameConfig.screenWidth / 2 ? Graphics.RIGHT : Graphics.LEFT));
        // The title names the route from the first gate's map to the second's.
        Label title = (Label) display.get(0);
        title.setText(mapNames[gates[0][3]] + "--" + mapNames[gates[1][3]]);
        // Drawn only when the hero's cell was found.
        if (selfX != -1 && selfY != -1) {
            graphics.drawImage(game.dialog.buffDownImage, selfX + offsetX, selfY, 33);
        }
        // Legend at fixed coordinates.
        graphics.drawImage(game.dialog.buffDownImage, 166, 254, 40);
        graphics.drawString("\u81ea\u5df1", 176, 257, 36);
        graphics.drawImage(game.dialog.explainImages[2], 166, 272, 40);
        graphics.drawString("\u51fa\u57ce", 176, 275, 36);
    }

    /**
     * After a step key, checks whether the hero stepped onto a door. In mode 3 the exit list
     * decides whether this leaves the map; otherwise the checklist is cleared so updateBattle
     * loads the next room.
     */
    private void tryEnterTarget() {
        // tryStep reports whether the move reached a door.
        if (game.stateChanged && battle.tryStep(key, hero, true)) {
            resetKey();
            // Each exit record is cell, gate, map, room; an exit matches on the current cell and
            // the gate in use.
            if (mode == 3 && battle.exits != null) {
                for (int i = 0; i < battle.exits.length; i += 4) {
                    String room;
                    // The last two digits of the room number are the cell.
                    if (UiBuilder.parseIntSafe((room = String.valueOf(hero.roomIndex)).substring(room.length() - 2)) == battle.exits[i] && battle.exits[i + 1] == battle.gateId) {
                        missionDone = true;
                        game.sendString(22, mode + "|" + hero.mapIndex + "|" + hero.roomIndex);
                        // The new map and room become the return point, so the type 22 reply
                        // enters them.
                        hero.roomIndex = battle.exits[i + 3];
                        hero.mapIndex = battle.exits[i + 2];
                        hero.returnPoint[0] = hero.mapIndex;
                        hero.returnPoint[1] = hero.roomIndex;
                        game.dialog.showConnecting();
                        return;
                    }
                }
            }
            // A room change: every flag is cleared, so loading starts over.
            game.dialog.showConnecting();
            for (int i = 0; i < checklist.length; i++) {
                checklist[i] = false;
            }
            // In modes 4 and 5 marking the status sent keeps checkObjectives from sending packet
            // 21.
            sentStatus = mode == 4 || mode == 5;
        }
    }

    /**
     * Team modes: sends the hero's action, hp, position, direction and the monsters hit with their
     * actions in packet 388. It sends when the action changes to idle, an attack or an ultimate at
     * frame 0, and every few frames while walking.
     */
    private void reportPlayerState(PlayerData player) {
        if (game.stateChanged) {
            // Only at the first frame of an action, in modes 4 and 5.
            if (player.actionFrame == 0 && (mode == 4 || mode == 5)) {
                boolean changed = false;
                // Other action changes are recorded without sending.
                if (lastAction != player.action) {
                    boolean idle = player.action == 0;
                    boolean attacking = PlayerCharacter.isAttackAction(player.action);
                    boolean blackout = PlayerCharacter.isUltimateAction(player.action);
                    if (idle || attacking || blackout) {
                        changed = true;
                    }
                    lastAction = player.action;
                }
                // 移动中定期同步
                if (hero.action == 1 || hero.action == 2) {
                    // Walking sends once the counter passes GameConfig.margin, then the count
                    // restarts.
                    if (dmgTickCounter > GameConfig.margin) {
                        changed = true;
                        dmgTickCounter = 0;
                    }
                    dmgTickCounter++;
                }
                // Payload like 1|room|index|action|hp|x|y|dir|12|6; a bare | when nothing was hit.
                if (changed) {
                    String hits = "";
                    // Hits recorded by updateAllMonsters since the last call.
                    if (hitMonsters.size() > 0) {
                        for (int i = 0; i < hitMonsters.size(); i++) {
                            MonsterAi monster = (MonsterAi) hitMonsters.elementAt(i);
                            hits = hits + "|" + monster.caption + "|" + monster.action;
                        }
                    }
                    // Keeps the field count fixed when nothing was hit.
                    if (hits.length() == 0) {
                        hits = "|";
                    }
                    // Team 1 for mode 4, 2 for mode 5.
                    game.sendString(388, String.valueOf(mode == 4 ? 1 : 2) + "|" + player.mount.teamRoom + "|" + player.roomIndex + "|"
                            + player.action + "|" + player.currentHp + "|" + player.anchorX + "|" + player.anchorY + "|" + player.direction + hits);
                }
            }
            // Cleared on every call, in every mode.
            hitMonsters.removeAllElements();
        }
    }

    /**
     * Fails the task when it is not completed: monsters freeze, banner stages 0, 1, 4 and 5 play,
     * the progress count is zeroed and each kill tally goes up by one. The hero is stopped unless
     * dead.
     */
    public final void endFight() {
        introTimer = 0;
        // A completed task keeps its result and only the hero is stopped.
        if (hero.mount != null && !hero.mount.completed) {
            freezeMonsters();
            introStages = new int[]{0, 1, 4, 5};
            battle.startFade();
            // Progress restarts at 0.
            hero.mount.statusCounters[2] = 0;
            hero.mount.stats[0]++;
            hero.mount.stats[1]++;
            hero.mount.stats[2]++;
        }
        // A dead hero keeps the death pose.
        if (!hero.dead) {
            hero.setAction(0);
        }
    }

    /**
     * Team panel: team members outside modes 4 and 5, the room's allies inside them.
     */
    private void drawMapDecor(Graphics graphics) {
        if (mode != 4 && mode != 5) {
            game.cityScene.drawTeam(graphics, hero.teamMembers);
            return;
        }
        game.cityScene.drawTeam(graphics, battle.allies);
    }

    /**
     * Damage numbers show for four frames (life 3 down to 0), rising 1 px per frame, then are
     * removed.
     */
    private void drawDamageTexts(Graphics graphics) {
        for (int i = 0; i < damageTexts.size(); i++) {
            DamageText text = (DamageText) damageTexts.elementAt(i);
            // 3 - life rises from 0 to 3.
            drawCounterIcon(graphics, text.x - battle.camera[0] + battle.viewport[0],
                    text.y - (3 - text.life) - battle.camera[1] + battle.viewport[1], text.value, false, true, 40);
            // Removed once life drops below 0.
            text.life--;
            if (text.life < 0) {
                damageTexts.removeElementAt(i);
                i--;
            }
        }
    }

    /**
     * Moves each coin trail one point per frame and shows the energy counter for 15 frames after a
     * trail ends.
     */
    private void drawEffects(Graphics graphics) {
        for (int i = 0; i < effects.size(); i++) {
            CoinTrail trail = (CoinTrail) effects.elementAt(i);
            // The coin image follows the step but stops at the last image.
            graphics.drawImage(game.dialog.goldImages[trail.step < game.dialog.goldImages.length ? trail.step : game.dialog.goldImages.length - 1],
                    trail.path[trail.step][0], trail.path[trail.step][1], 24);
            trail.step++;
            // The trail ends after its last point.
            if (trail.step > trail.path.length - 1) {
                effectTimer = 15;
                effects.removeElementAt(i);
                i--;
            }
        }
        // Counter at the bottom left where coins land.
        if (effectTimer > 0) {
            graphics.drawImage(game.dialog.goldImages[5], 5, GameConfig.screenHeight - 77, 36);
            drawCounterIcon(graphics, 22, GameConfig.screenHeight - 77, hero.energy, false, false, 36);
            effectTimer--;
        }
    }

    /**
     * Clears the timed stat slots events can set (active 1) and zeroes all equipment bonuses,
     * undoing applyStatChange.
     */
    private void resetStats() {
        // Only these slots are cleared, and only while active 1.
        int[] ids = {5, 10, 19, 21, 26, 27, 28, 32};
        for (int i = 0; i < ids.length; i++) {
            if (hero.statSlots[ids[i]].active == 1) {
                hero.statSlots[ids[i]].value = 0;
                hero.statSlots[ids[i]].elapsed = 0;
                hero.statSlots[ids[i]].remaining = 0;
                hero.statSlots[ids[i]].debuff = 0;
            }
        }
        // All bonuses go back to 0.
        for (int i = 0; i < hero.equipBonuses.length; i++) {
            hero.equipBonuses[i].value = 0;
        }
    }

    /**
     * Revive prompt: while the hero is at 0 hp and time remains, a revive item (type 44 or 5002)
     * in the bag shows or updates the prompt with whole seconds left. Returns true only when a
     * prompt is shown; the timer runs either way.
     */
    private boolean checkRevive() {
        boolean prompting = false;
        // Once reviveTimer reaches 0 no prompt is shown.
        if (hero.currentHp <= 0 && reviveTimer > 0) {
            hero.setAction(8);
            int i = 0;
            // Only the first revive item found matters.
            while (i < hero.bagItems.length) {
                if (hero.bagItems[i].type != 44 && hero.bagItems[i].type != 5002) {
                    i++;
                    continue;
                }
                String message = "\u662f\u5426\u7528\u56de\u5929\u4e39\u8fdb\u884c\u539f\u5730\u590d\u6d3b?\u4ee5\u907f\u514d\u53d7\u5230\u6b7b\u4ea1\u60e9\u7f5a.[\u5269\u4e0b"
                        + reviveTimer / 1000 + "\u79d2]";
                // A popup already open has its text updated in place, 180 px wide.
                if (display.hasHero) {
                    OptionPopup dialog = (OptionPopup) display.current();
                    dialog.setText(message, 180);
                } else {
                    game.dialog.showMessage(message, false);
                }
                prompting = true;
                break;
            }
            // Counts down even without an item.
            reviveTimer -= GameConfig.cellSize;
            return prompting;
        }
        return prompting;
    }

    private void prepareScratch() {
        int[] ids = {2, 3, 4, 6, 9, 17, 18, 19, 20, 21, 28, 29, 30, 31, 32, 33, 34, 36, 38, 39, 40, 41, 42, 44, 46, 47,
                49, 50, 51, 52, 114, 115, 116, 117};
        Object unused = null;
        int index = 0;
    }

    /**
     * In modes 4 and 5 the hero, allies and monsters cannot move; other modes allow it.
     */
    private void syncPhase() {
        // Same rule for all three groups.
        hero.moveEnabled = mode != 4 && mode != 5;
        for (int i = 0; i < battle.allies.size(); i++) {
            DragSprite ally;
            (ally = (DragSprite) battle.allies.elementAt(i)).moveEnabled = mode != 4 && mode != 5;
        }
        for (int i = 0; i < battle.monsters.size(); i++) {
            MonsterAi monster;
            (monster = (MonsterAi) battle.monsters.elementAt(i)).moveEnabled = mode != 4 && mode != 5;
        }
    }

    /**
     * Sends dead monster ids in packet 39 at most every 500 ms; the loot reply goes to applyLoot.
     */
    private void reportKills() {
        // Past 500 the timer waits for a death and sends at once.
        if (killSyncTimer >= 500) {
            // The timer resets only when something is sent.
            if (deadMonsters.size() > 0) {
                killSyncTimer = 0;
                StringBuffer buffer = new StringBuffer();
                for (int i = 0; i < deadMonsters.size(); i++) {
                    Widget dead = (MonsterAi) deadMonsters.elementAt(i);
                    buffer.append(dead.caption + "|");
                }
                // Ids end with |, for example 2|5|7|12|12|.
                game.sendString(39, mode + "|" + hero.mapIndex + "|" + hero.roomIndex + "|" + buffer.toString());
                deadMonsters.removeAllElements();
            }
        } else {
            killSyncTimer += GameConfig.cellSize;
        }
    }

    /**
     * Every 5000 ms in a team, sends the room, name, position, last hit monster id, action and hp
     * in packet 358, then clears the last hit.
     */
    private void reportHeroInfo() {
        // Solo play sends nothing.
        if (hero.teamMembers.size() > 0) {
            syncTimer += GameConfig.cellSize;
            // Timer resets only when a packet is sent.
            if (syncTimer >= 5000) {
                syncTimer = 0;
                lastHitData[0] = hero.anchorX;
                lastHitData[1] = hero.anchorY;
                lastHitData[2] = hero.action;
                lastHitData[3] = UiBuilder.parseIntSafe(lastHitName);
                // Teammates handle this in onSyncPacket.
                game.sendString(358, hero.roomIndex + "|" + hero.name + "|" + hero.anchorX + "|" + hero.anchorY + "|" + lastHitName + "|"
                        + hero.action + "|" + hero.currentHp);
                lastHitName = "";
            }
        }
    }

    /**
     * The payload is room, name, x, y, monster id, action, hp. A player in the hero's room is
     * moved, or added from the team list if not yet shown. A player elsewhere walks toward that
     * room's position and is removed by updateAlliesAndHero.
     */
    private void onSyncPacket(String str) {
        String[] parts;
        int room = UiBuilder.parseIntSafe((parts = UiBuilder.splitString(str.substring(6), '|'))[0]);
        int x = UiBuilder.parseIntSafe(parts[2]);
        int y = UiBuilder.parseIntSafe(parts[3]);
        int action = UiBuilder.parseIntSafe(parts[5]);
        int hp = UiBuilder.parseIntSafe(parts[6]);
        // Same room: the player is moved, and may be given the monster they hit as their target.
        if (hero.roomIndex == room) {
            MonsterAi target = null;
            // An empty monster field means no target.
            if (parts[4].length() > 0) {
                boolean found = false;
                int start;
                // 从随机位置向前查找，再向后查找
                for (int i = start = GameUtils.randomInt(0, battle.monsters.size()); i >= 0; i--) {
                    MonsterAi monster;
                    // Captions are type ids and several monsters can share one, so starting at a
                    // random index spreads the chosen targets; the index check covers a start
                    // equal to the list size.
                    if (i < battle.monsters.size() && (monster = (MonsterAi) battle.monsters.elementAt(i)).caption.equals(parts[4])) {
                        found = true;
                        target = monster;
                        break;
                    }
                }
                // Searches forward from the start when nothing was found below it.
                if (!found) {
                    for (int i = start; i < battle.monsters.size(); i++) {
                        MonsterAi monster;
                        if (i < battle.monsters.size() && (monster = (MonsterAi) battle.monsters.elementAt(i)).caption.equals(parts[4])) {
                            target = monster;
                            break;
                        }
                    }
                }
            }
            // Updates an ally already shown.
            boolean found = false;
            int i = 0;
            while (i < battle.allies.size()) {
                DragSprite ally;
                if (!(ally = (DragSprite) battle.allies.elementAt(i)).name.equals(parts[1])) {
                    i++;
                    continue;
                }
                found = true;
                ally.currentHp = hp;
                ally.walkTo(x, y, action, target);
                if (ally.currentHp <= 0) {
                    ally.dead = true;
                }
                break;
            }
            // Otherwise adds the matching team member as an ally; only the first match is added.
            if (!found) {
                for (int j = 0; j < hero.teamMembers.size(); j++) {
                    DragSprite member;
                    if ((member = (DragSprite) hero.teamMembers.elementAt(j)).name.equals(parts[1])) {
                        member.currentHp = hp;
                        member.setPosition(x, y);
                        member.walkTo(x, y, action, target);
                        battle.allies.addElement(member);
                        return;
                    }
                }
            }
            return;
        }
        // Other room: the ally is marked to leave toward that room's position and is removed by
        // updateAlliesAndHero.
        int i = 0;
        while (i < battle.allies.size()) {
            DragSprite ally;
            if (!(ally = (DragSprite) battle.allies.elementAt(i)).name.equals(parts[1])) {
                i++;
                continue;
            }
            ally.currentHp = hp;
            // arrived and idle together mark it for removal.
            ally.arrived = true;
            if (ally.currentHp <= 0) {
                ally.dead = true;
            }
            // Walks to the position of the room named in the packet.
            int[] pos = battle.roomPosition(UiBuilder.parseIntSafe(parts[0]));
            ally.idle = true;
            ally.walkTo(pos[0], pos[1], 0, null);
            break;
        }
        // The team member's hp is updated either way.
        for (int j = 0; j < hero.teamMembers.size(); j++) {
            PlayerCharacter member;
            if ((member = (DragSprite) hero.teamMembers.elementAt(j)).name.equals(parts[1])) {
                member.currentHp = hp;
                return;
            }
        }
    }

    /**
     * On a room load, removes allies that are not following and, if there were any allies, tells
     * teammates where the hero is with packet 358.
     */
    private void clearUnowned() {
        // Nothing is sent when there are no allies.
        if (battle.allies.size() > 0) {
            for (int i = 0; i < battle.allies.size(); i++) {
                DragSprite ally;
                if (!(ally = (DragSprite) battle.allies.elementAt(i)).following) {
                    battle.allies.removeElementAt(i);
                    i--;
                }
            }
            // Empty monster field and action 0.
            game.sendString(358, hero.roomIndex + "|" + hero.name + "|" + hero.anchorX + "|" + hero.anchorY + "||" + 0 + "|" + hero.currentHp);
        }
    }

    /**
     * A floating reward: coins and exp from loot, or an item name from a pickup.
     */
    private final class RewardText {
        public int coins;
        public int exp;
        public ItemTemplate item = null;
        public int[] pos = new int[2];
        /**
         * Pixels risen so far; the text is removed after 15.
         */
        public int rise = 0;
        /**
         * Default colour, replaced for items by their quality colour.
         */
        public int color = 16774578;
    }

    /**
     * A damage number drawn at a map position.
     */
    private final class DamageText {
        public int x;
        public int y;
        public int value;
        /**
         * Four frames: 3, 2, 1, 0.
         */
        public int life = 3;

        DamageText(int x, int y, int value) {
            this.x = x;
            this.y = y;
            this.value = value;
        }
    }

    /**
     * Coins flying from a monster to the energy counter.
     */
    private final class CoinTrail {
        /**
         * Screen points from GameUtils.interpolate.
         */
        public int[][] path;
        /**
         * Index of the current point.
         */
        public int step;
    }

    /**
     * One scripted room or task event: a trigger checked by updateEvents and an effect applied by
     * runEventAction.
     */
    private final class MissionEvent {
        /**
         * Global events survive room changes.
         */
        public boolean global = false;
        /**
         * Trigger kind from parseEvents: timers, morale, rage, area, kills, items, talk, ally
         * death, hp.
         */
        public int trigger = 0;
        /**
         * x, y, width, height for trigger 7.
         */
        public int[] area = new int[4];
        /**
         * Type id and remaining kills, for trigger 8.
         */
        public int[] killGoal;
        /**
         * Type id and remaining items; read only for trigger 9.
         */
        public int[] itemGoal = {-1, -1};
        /**
         * NPC id for talk triggers and effects 11, 15 and 16.
         */
        public int npcId;
        /**
         * NPC to enable for effect 14.
         */
        public int npcToShow;
        /**
         * Effect kind applied by runEventAction.
         */
        public int effect = 0;
        /**
         * One-based door numbers for effects 4 and 5.
         */
        public int[] doors;
        /**
         * Morale limit, already multiplied by 10.
         */
        public int moraleLimit;
        /**
         * Rage limit for triggers 5 and 6.
         */
        public int occupyLimit;
        /**
         * Experience after the hero's modifiers.
         */
        public int expReward;
        /**
         * Pickup caption revealed by effect 9.
         */
        public int itemKey;
        /**
         * Stat kind and value for effects 10 and 11.
         */
        public int[] buff = new int[2];
        /**
         * Milliseconds left on a timer event.
         */
        public long timeLeft;
        /**
         * HP percent for trigger 12.
         */
        public int hpPercent = 0;
        /**
         * Set by effect 7; a timer counts only while true.
         */
        public boolean timing = false;
        /**
         * Two notice texts for the help dialog.
         */
        public String[] notice = {"", ""};
    }
}
