/*
 * Models one fighter: its stats, timed status slots, frame-table animation, movement inside
 * rectangular walk areas, combos and damage. tick() runs once per update: it counts down statuses,
 * moves the character, advances the combo and ends a finished ultimate. paint() draws the current
 * frame. While drawing, it rebuilds the attack and hurt boxes and the effect request, then
 * advances the animation by one tick. In a hit, calculateDamage runs on the attacker against the
 * target, and tryDodge runs on the target to choose between a dodge and a hit reaction.
 * setAction's priority table decides most action changes, but the combo steppers and tick also
 * write action directly, and all of them share action, actionFrame, frameTick, sequenceStep and
 * animationDone.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PlayerCharacter extends Widget {
    // Attack sequences for characters that are not player-controlled, indexed by type
    public static final byte[][] typeSequences = {new byte[0], {9, 10, 11, 12}, {9, 10, 11, 12}, {9, 10, 11, 12}, {9}, {9}, {9}, {9}, {9}, {9}, {9}, {9}, {9}, {9}, new byte[0], new byte[0], new byte[0], new byte[0], new byte[0]};
    /**
     * Hit strength per attacker kind2. tryDodge reads it at the attacker's previous combo step
     * (sequenceStep - 1), or at its current actionFrame for kind2 14, 15 and 21 to 24. A 1 turns
     * the target's reaction into action 6 and a 2 into action 7. Any other value, or an index past
     * the row's end, leaves action 5.
     */
    public static final byte[][] actionHitTypes = new byte[][]{{}, {0, 2, 1, 1}, {0, 2, 1, 1}, {0, 2, 1, 1}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {1, 1, 1, 1}, {0, 0, 1, 0}, {1, 1, 1, 1}, {1, 1, 1, 1}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {1, 1, 1, 1}, {0, 0, 0, 0}, {1, 1, 1, 1}, {1, 1, 1, 1, 1, 1, 1, 1, 1}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {1, 1, 1, 1}};
    /**
     * Hit type by [variant][kind2][actionFrame] for attackers in an ultimate action; -1 means none.
     */
    public static final byte[][][] hitTypeTable = new byte[][][]{
            new byte[][]{
                    new byte[0],
                    {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, -1, -1, -1, -1, 0, -1, -1, -1, -1, 0, -1, -1, -1, -1, 0, -1, -1, -1, -1, 0, -1, -1, -1, -1, 0, -1, 2, 2, 2, 2, 1, 1, 1, 1, 1, -1, -1, -1},
                    {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, -1, -1, -1, -1, -1, -1, 0, -1, -1, -1, -1, -1, -1, 0, -1, -1, -1, -1, -1, 2, -1, -1, -1, -1, -1, 2, -1, -1, -1, -1, -1, 2, -1, -1, -1, -1, -1, 2, -1, -1, -1, -1, -1, 2, -1, -1, -1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, -1},
                    new byte[0]},
            new byte[][]{
                    new byte[0],
                    {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, -1, -1, -1, -1, 0, -1, -1, -1, -1, 0, -1, -1, -1, -1, 0, -1, -1, -1, -1, 0, -1, -1, -1, -1, 0, -1, -1, -1, -1, 2, -1, -1, -1, 1, -1, -1, -1, -1, -1, -1, -1},
                    new byte[0],
                    {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, -1, -1, -1, 0, -1, -1, -1, -1, 2, 2, -1, -1, 2, -1, -1, 2, -1, -1, 2, -1, -1, 2, -1, 1, 1, 1, 1, 1, 1, 1, 1, 1}}};
    /**
     * Priority of each action id 0 to 35, compared in setAction: a request at least as high as the
     * current action's value replaces it. For example a hit reaction 5 (82) cuts into an attack 9
     * (70). A walk 1 (1) cannot beat idle 0 (10) through this test and needs setAction's separate
     * idle-to-walk branch. Action 8 (100) outranks every other entry.
     */
    public static final byte[] actionPriority = new byte[]{10, 1, 1, 2, 2, 82, 90, 89, 100, 70, 70, 70, 70, 70, 70, 70, 70, 70, 70, 91, 91, 99, 20, 20, 20, 20, 20, 20, 80, 88, 70, 70, 20, 99, 99, 0};
    /**
     * Status slot indices that updateStatus counts down and whose periodic effects it fires. Slots
     * not listed here are not timed by that loop.
     */
    public static final int[] buffIds = new int[]{5, 21, 65, 24, 26, 27, 28, 10, 29, 64, 32, 63, 30, 19};
    public boolean facingLeft = false;
    public boolean dead = false;
    public boolean stunned = false;
    public boolean hasAttackBox = false;
    public boolean hasHurtBox = false;
    public boolean ignoreStun = false;
    public boolean autoSequence = true;
    /**
     * Class id: selects combo rows, hit-type rows, recovery actions, damage rows and weapon pose
     * tweaks. Values 1, 2 and 3 have their own branches throughout.
     */
    public byte kind2 = 0;
    /**
     * Above zero, parts using images 118 and 119 draw weaponSetA and weaponSetB. At zero, those
     * parts are skipped entirely.
     */
    public byte snowGrade = 2;
    /**
     * Zero disables the weapon-table override in drawActionFrame. A level L reads offsets at
     * weaponOffsets[part][(L-1)*2] and the byte after it, so level 3 reads indices 4 and 5.
     */
    public byte weaponLevel = 0;
    public int baseX = 0;
    public int baseY = 0;
    public int baseDefense = 1;
    public int spawnIndex = 0;
    public int level = 1;
    public int mana = 200;
    public byte variant = 0;
    public int strength = 0;
    public int baseMaxHp = 100;
    public int currentHp = 100;
    /**
     * Index into getSequence(), or -1 when no combo is running. advanceSequence and startSequence
     * step it, and any higher-or-equal priority setAction resets it to -1.
     */
    public byte sequenceStep = -1;
    /**
     * kind2 of the last character that hit this one, set in tryDodge. Marker image 54 spawns
     * effect 41 when it is 2, otherwise 40.
     */
    private byte attackerType = 1;
    public boolean moveEnabled = true;
    public boolean isCritical = false;
    public boolean critReady = false;
    public String name = "Player";
    public int direction = 1;
    public short baseMoveSpeed = 3;
    public Hashtable partTable;
    public Hashtable frameTable;
    public Hashtable boxTable;
    public Hashtable weaponTable;
    /**
     * Per action, a row of byte pairs: a frame id (read unsigned) and the number of ticks to hold
     * it, consumed by paint and advanceFrame. In paint, an action with an empty row is sent back
     * toward idle.
     */
    public byte[][] actionFrames;
    /**
     * Per action, the horizontal step for each actionFrame, applied by updateMovement and negated
     * when facingLeft.
     */
    public byte[][] actionMoves;
    public byte[][] weaponOffsets;
    /**
     * x, y, width and height in world coordinates, rebuilt from boxTable by updateHitBoxes on
     * every drawn frame. hurtBox uses the same layout and hasAttackBox/hasHurtBox tell whether
     * each is current.
     */
    public int[] attackBox = new int[4];
    public int[] hurtBox = new int[4];
    /**
     * Frame id currently drawn: the key into frameTable and boxTable, resolved from actionFrames
     * by paint.
     */
    public int frameId = 79;
    /**
     * Ticks already spent on the current frame pair. Marker parts only fire while it is 0, which
     * is the first draw of each frame.
     */
    public byte frameTick = 0;
    /**
     * Index of the current (frame id, duration) pair, so the bytes used are
     * actionFrames[action][actionFrame*2] and [actionFrame*2+1].
     */
    public byte actionFrame = 0;
    /**
     * Effect request from the current frame: [0] and [1] are the world x and y of the marker part,
     * [2] the effect id, [3] 0 when facing left else 1, and [4] the strength. It is zeroed before
     * each frame's parts are scanned, so [2] stays 0 when no marker fired.
     */
    public int[] effectSlot = new int[5];
    public int action = 0;
    public Image[] images;
    /**
     * Set by advanceFrame for the tick in which the last pair of the action finishes, and cleared
     * on every other tick and at every action start. setAction and advanceSequence wait on it.
     */
    public boolean animationDone = true;
    public int speedBonus;
    public int actionRepeat;
    public boolean interacting;
    public Vector statusList = new Vector();
    public int comboCount = 0;
    public int savedHp = 0;
    public int savedMaxHp = 0;
    public int jumpTimer = 0;
    public boolean flipped = false;
    public int knockback;
    public int targetId;
    public boolean moving;
    public int talismanId;
    public int jumpHeight;
    public int fallSpeed;
    /**
     * Vertical nudge for a hit reaction, set by tryDodge for kind 4 and passed as the y step of
     * scripted moves. updateMovement clears it outside action 6's first five frames, and after a
     * move returns true.
     */
    private int pendingMove;
    public int moveSpeed;
    public int dashTimer;
    public int shieldValue = 0;
    public int rageMeter = 0;
    public int stance = 0;
    public int guardBreak = 0;
    public int[] stepOffsets;
    /**
     * Only entries 0, 2 and 3 are read here. Entry 0 feeds getAttackPower through scalePercent, 2
     * adds to getMoveSpeed, and 3 feeds getMaxHp through scalePercent.
     */
    public StatSlot[] equipBonuses = new StatSlot[6];
    /**
     * Seventy status slots indexed by id. Each keeps a timer (remaining), a tick interval, a value
     * for buffs and a debuff for penalties. A penalty an attacker lands in slot 5, 10, 19 or 21 is
     * stored as that slot's debuff. It lowers getAttackPower, getDefense, the dodge roll and
     * getMoveSpeed respectively.
     */
    public StatSlot[] statSlots = new StatSlot[70];
    public boolean leftSide;
    public boolean invincible;
    public int experience;
    public int gold;
    /**
     * Damage values by class row and combo step 0 to 3, applied by calculateDamage to the
     * attacker's own damage. Row 0 is kind2 1 variant 0, row 1 is its variant 1, row 2 is kind2 2
     * and row 3 is kind2 3.
     */
    private int[][] defenseMods;
    public Vector messages = new Vector();
    public boolean shielded;
    public Vector popups;
    public Image effectImage;
    // PK fighter state (PkBattleScreen): pkState 0 idle, 1 defend, 2 sealed, 3 charging, 4 = 1+2,
    // 5 = 3+2, 6 broken; the damage to take, the heal shown, queued actions and hit texts.
    public int pkState, sealTurns, damage, healAmount, healOffset, slot;
    public boolean charging, sealed, knockedOut, healShowing;
    public Vector actionQueue = new Vector();
    public Vector hitTexts = new Vector();
    public int[] effects;
    /**
     * Equipment layers drawn in place of placeholder parts. When a set is null, drawEquipFrame
     * draws nothing for it.
     */
    private FrameSet weaponSetA;
    private FrameSet weaponSetB;
    /**
     * Player combo rows, five per class (one per 20-level band), chosen by getSequence. Every row
     * begins with action 9, so a player's combo opens with it.
     */
    private final byte[][] actionSequences;

    /**
     * Frame data for one equipment layer. rows has the layout of actionFrames, second maps a frame
     * id string to part records, and first maps a Byte part id to its image region, like
     * frameTable and partTable.
     */
    private static class FrameSet {
        public byte[][] rows;
        public Hashtable first;
        public Hashtable second;
    }

    /**
     * Builds the combo and damage tables and fills both slot arrays with fresh StatSlot objects.
     * Each status slot is tagged with its index, which applyStatEffect switches on.
     */
    public PlayerCharacter() {
        this.actionSequences = new byte[][]{{9, 10, 11, 14}, {9, 10, 11, 12, 17}, {9, 10, 11, 12, 16, 14}, {9, 10, 11, 12, 16, 13, 15}, {9, 10, 11, 11, 12, 16, 13, 15}, {9, 10, 11, 12}, {9, 10, 11, 13, 12}, {9, 10, 11, 11, 13, 12}, {9, 10, 11, 11, 13, 13, 12}, {9, 10, 11, 11, 13, 14, 13, 12}, {9, 10, 11, 12}, {9, 10, 14, 11, 12}, {9, 10, 14, 11, 13, 12}, {9, 10, 14, 14, 11, 13, 12}, {9, 10, 14, 14, 11, 13, 13, 12}, {9, 10, 11, 12}, {9, 10, 9, 11, 12}, {9, 10, 9, 10, 11, 12}, {9, 10, 9, 10, 11, 13, 12}, {9, 10, 9, 10, 11, 13, 13, 12}};
        this.defenseMods = new int[][]{{100, 100, 110, 110}, {90, 100, 100, 110}, {90, 100, 110, 120}, {90, 90, 100, 110}};
        this.popups = new Vector();
        for (int i = 0; i < this.statSlots.length; i++) {
            this.statSlots[i] = new StatSlot();
            this.statSlots[i].index = i;
        }
        for (int i = 0; i < this.equipBonuses.length; i++) {
            this.equipBonuses[i] = new StatSlot();
        }
    }

    /**
     * Takes a two-entry table array, [0] the part table and [1] the frame table, plus per-action
     * rows, and replaces any earlier set.
     */
    public final void setWeaponSetA(Hashtable[] aHashTableArray, byte[][] byArray) {
        this.weaponSetA = null;
        this.weaponSetA = new FrameSet();
        this.weaponSetA.rows = byArray;
        this.weaponSetA.first = aHashTableArray[0];
        this.weaponSetA.second = aHashTableArray[1];
    }

    /**
     * Same layout as setWeaponSetA, for the layer drawn at placeholder image 119.
     */
    public final void setWeaponSetB(Hashtable[] aHashTableArray, byte[][] byArray) {
        this.weaponSetB = null;
        this.weaponSetB = new FrameSet();
        this.weaponSetB.rows = byArray;
        this.weaponSetB.first = aHashTableArray[0];
        this.weaponSetB.second = aHashTableArray[1];
    }

    /**
     * Installs the part, frame and box tables from entries 0, 1 and 2. The setFacing call
     * re-derives facingLeft from the stored direction, unless status 27 is running.
     */
    public final void loadFrameTables(Hashtable[] aHashTableArray) {
        this.partTable = aHashTableArray[0];
        this.frameTable = aHashTableArray[1];
        this.boxTable = aHashTableArray[2];
        this.setFacing(this.direction);
    }

    /**
     * Maps an attacker's class and level band to a row of strength codes, then reads the code at
     * its current sequenceStep. In tryDodge, 0 gives reaction 5, 1 gives 6 and 2 gives 7. A step
     * past the row's eight entries returns 0. Outside levels 0 to 100 no band is added and the
     * bare class number is used as the row.
     */
    private int getMoveFrameIndex(PlayerCharacter player) {
        int nindex = 0;
        if (player.kind2 == 1) {
            nindex = player.variant == 0 ? 0 : 2;
        } else if (player.kind2 == 2) {
            nindex = 1;
        } else if (player.kind2 == 3) {
            nindex = 3;
        }
        // Each type has five rows, one per band of 20 levels
        if (player.level >= 0 && player.level <= 20) {
            nindex *= 5;
        }
        if (player.level >= 21 && player.level <= 40) {
            nindex = nindex * 5 + 1;
        }
        if (player.level >= 41 && player.level <= 60) {
            nindex = nindex * 5 + 2;
        }
        if (player.level >= 61 && player.level <= 80) {
            nindex = nindex * 5 + 3;
        }
        if (player.level >= 81 && player.level <= 100) {
            nindex = nindex * 5 + 4;
        }
        // Rows five apart are identical, so only the level band and the step matter. Example:
        // level 30 is band 1, and step 2 reads 2 while step 4 reads 1.
        int[][] correspondingArr = new int[][]{
                {0, 0, 2, 1, 1, 1, 1, 1}, {0, 0, 2, 2, 1, 1, 1, 1}, {0, 0, 2, 2, 2, 1, 1, 1}, {0, 0, 2, 2, 2, 2, 1, 1}, {0, 0, 2, 2, 2, 2, 2, 1},
                {0, 0, 2, 1, 1, 1, 1, 1}, {0, 0, 2, 2, 1, 1, 1, 1}, {0, 0, 2, 2, 2, 1, 1, 1}, {0, 0, 2, 2, 2, 2, 1, 1}, {0, 0, 2, 2, 2, 2, 2, 1},
                {0, 0, 2, 1, 1, 1, 1, 1}, {0, 0, 2, 2, 1, 1, 1, 1}, {0, 0, 2, 2, 2, 1, 1, 1}, {0, 0, 2, 2, 2, 2, 1, 1}, {0, 0, 2, 2, 2, 2, 2, 1},
                {0, 0, 2, 1, 1, 1, 1, 1}, {0, 0, 2, 2, 1, 1, 1, 1}, {0, 0, 2, 2, 2, 1, 1, 1}, {0, 0, 2, 2, 2, 2, 1, 1}, {0, 0, 2, 2, 2, 2, 2, 1}};
        int m = 0;
        if (player.sequenceStep < correspondingArr[nindex].length) {
            m = correspondingArr[nindex][player.sequenceStep];
        }
        return m;
    }

    /**
     * Returns true only when this character dodges. Every other path returns false and may instead
     * switch this character to a hit reaction: action 5, or 6 or 7 for stronger hit types. A dodge
     * needs slot 18's chance to be nonzero, then rolls slot 18's value minus this character's slot
     * 19 debuff.
     */
    public final boolean tryDodge(PlayerCharacter playerAttacker) {
        // A dodge returns before applyStatusFrom runs, so none of the attacker's statuses land and
        // no reaction starts.
        if (this.statSlots[18].chance != 0 && GameUtils.rollPercent(this.statSlots[18].value - this.statSlots[19].debuff)) {
            FloatText floatText;
            (floatText = new FloatText()).color = 0x468CCA;
            floatText.text = "闪避";
            this.popups.addElement(floatText);
            return true;
        } else if (isUltimateAction(this.action)) {
            return false;
        } else {
            // The attacker's statuses roll before any reaction is chosen.
            this.applyStatusFrom(playerAttacker);
            // Remembered for marker image 54's effect choice in drawActionFrame.
            this.attackerType = playerAttacker.kind2;
            // For kind 4, a critReady flag set by an earlier calculateDamage turns the hit into a
            // request for idle instead of a reaction.
            if (this.critReady && this.kind == 4) {
                this.setAction(0);
                return false;
            } else {
                // Default reaction. The branches below may replace it with the stronger reaction 6
                // or 7.
                this.setAction(5);
                // Defenders of kind2 16 to 20 keep reaction 5 and skip both the strength lookup
                // and the status-27 handling below.
                if (this.kind2 != 17 && this.kind2 != 18 && this.kind2 != 16 && this.kind2 != 19 && this.kind2 != 20) {
                    // Attackers of kind2 14, 15 and 21 to 24 index actionHitTypes by actionFrame
                    // (the final else). Other attackers are judged by the action they are
                    // performing.
                    if (playerAttacker.kind2 != 15 && playerAttacker.kind2 != 14 && playerAttacker.kind2 != 21 && playerAttacker.kind2 != 22 && playerAttacker.kind2 != 23 && playerAttacker.kind2 != 24) {
                        if (isAttackAction(playerAttacker.action)) {
                            // Attackers of kinds other than 1 and 2 use the hit type of the combo
                            // step just taken, sequenceStep - 1. Kinds 1 and 2 go through
                            // getMoveFrameIndex, which uses the attacker's level band.
                            if (playerAttacker.kind != 1 && playerAttacker.kind != 2) {
                                if (playerAttacker.sequenceStep - 1 >= 0 && playerAttacker.sequenceStep - 1 < actionHitTypes[playerAttacker.kind2].length) {
                                    if (actionHitTypes[playerAttacker.kind2][playerAttacker.sequenceStep - 1] == 1) {
                                        this.setAction(6);
                                    } else if (actionHitTypes[playerAttacker.kind2][playerAttacker.sequenceStep - 1] == 2) {
                                        this.setAction(7);
                                    }
                                }
                            } else {
                                switch (getMoveFrameIndex(playerAttacker)) {
                                    case 0:
                                        this.setAction(5);
                                        break;
                                    case 1:
                                        this.setAction(6);
                                        break;
                                    case 2:
                                        this.setAction(7);
                                        break;
                                }
                            }
                        } else if (isUltimateAction(playerAttacker.action)) {
                            // Reads the attacker's current animation frame, so the strength
                            // changes frame by frame through an ultimate. -1 entries leave
                            // reaction 5.
                            if (hitTypeTable[playerAttacker.variant][playerAttacker.kind2][playerAttacker.actionFrame] == 1) {
                                this.setAction(6);
                            } else if (hitTypeTable[playerAttacker.variant][playerAttacker.kind2][playerAttacker.actionFrame] == 2) {
                                this.setAction(7);
                            }
                        } else if (playerAttacker.action == 19) {
                            switch (playerAttacker.kind2) {
                                case 11:
                                    this.setAction(6);
                                    break;
                                case 12:
                                    this.setAction(6);
                                    break;
                            }
                        } else if (playerAttacker.action == 20) {
                            switch (playerAttacker.kind2) {
                                case 12:
                                    this.setAction(6);
                                    break;
                                case 13:
                                    this.setAction(6);
                                    break;
                            }
                        }
                    } else if (playerAttacker.actionFrame < actionHitTypes[playerAttacker.kind2].length) {
                        if (actionHitTypes[playerAttacker.kind2][playerAttacker.actionFrame] == 1) {
                            this.setAction(6);
                        } else if (actionHitTypes[playerAttacker.kind2][playerAttacker.actionFrame] == 2) {
                            this.setAction(7);
                        }
                    }

                    // Extra handling that applies only to the stronger reactions 6 and 7.
                    if (this.action == 6 || this.action == 7) {
                        if (this.kind == 4) {
                            int seed;
                            // Kind 4 defenders get a vertical shove of 0, 3, 5 or 7 away from the
                            // attacker's row: an attacker with a larger anchorY gives a negative
                            // value. Example: seed -1 and table entry 5 give pendingMove -5.
                            // updateMovement keeps it only during action 6's first five frames.
                            byte[] flipVals = {0, 3, 5, 7};
                            if (playerAttacker.anchorY > this.anchorY) {
                                seed = -1;
                            } else {
                                seed = 1;
                            }
                            this.pendingMove = seed * flipVals[GameUtils.randomInt(0, 3)];
                        }
                        // A strong hit ends status 27. The first popup carrying its text is
                        // removed and its timer is zeroed, so updateStatus stops re-requesting
                        // action 29.
                        if (this.statSlots[27].remaining > 0) {
                            for (int i = 0; i < this.popups.size(); i++) {
                                FloatText f;
                                if ((f = (FloatText) this.popups.elementAt(i)).text.equals("晕")) {
                                    this.popups.removeElementAt(i);
                                    break;
                                }
                            }
                            this.statSlots[27].remaining = 0;
                            return false;
                        }
                    }
                    return false;
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * Combo attack ids: 9 to 18 plus 30 and 31. setFacing leaves facingLeft unchanged during
     * these, and setAction maps them to recovery actions.
     */
    public static final boolean isAttackAction(int act) {
        switch (act) {
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 30:
            case 31: {
                return true;
            }
        }
        return false;
    }

    /**
     * Ids 22 to 26 and 32, the recovery actions setAction picks after an attack. setFacing freezes
     * facing during these as well.
     */
    public static final boolean isEffectAction(int act) {
        switch (act) {
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 32: {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws one frame of any action at screen point x, y, apart from this character's own
     * animation state. It reads frame ids but not durations and only clears the box flags. A frame
     * index past the row falls back to frame 0. Part images are loaded on first use. On an
     * exception, frameId is reset to 0 and the label of the last step reached is logged.
     */
    public final void drawCharacterFrame(Graphics graphics, int x, int y, int actionIndex, int frame, boolean flip) {
        String errorLabel = "0";
        try {
            this.hasAttackBox = false;
            this.hasHurtBox = false;
            // The flip table swaps transforms in pairs (0 and 2, 1 and 3, 4 and 5, 6 and 7) so
            // each part is mirrored. The other table keeps each transform as it is.
            int[] leftFrameAdjustment = new int[]{0, 1, 2, 3, 4, 5, 6, 7};
            int[] rightFrameAdjustment = new int[]{2, 3, 0, 1, 5, 4, 7, 6};
            errorLabel = "1";
            // Example: a 6-byte row holds 3 pairs, so frame 3 gives 6 > 5 and frame 0 is drawn
            // instead.
            if (frame * 2 > this.actionFrames[actionIndex].length - 1) {
                frame = 0;
            }
            int frameIndex = toUnsigned(this.actionFrames[actionIndex][frame * 2]);
            errorLabel = "2";
            byte[] byArray = (byte[]) this.frameTable.get(String.valueOf(frameIndex));
            errorLabel = "3";
            if (byArray == null) {
                return;
            }
            if (byArray.length == 0) {
                return;
            }

            // Part records start at index 1 and are five bytes each: part id, two x bytes that are
            // summed, y offset and transform. Byte 0 is skipped.
            for (short i = 1; i < byArray.length; i += 5) {
                errorLabel = "4";
                byte partId = byArray[i];
                errorLabel = "5";
                int offsetX = byArray[i + 1] + byArray[i + 2];
                errorLabel = "6";
                byte offsetY = byArray[i + 3];
                errorLabel = "7";
                byte transform = byArray[i + 4];
                errorLabel = "8";
                // partInfo holds the image index at [1], the source x and y at [2] and [3] (read
                // unsigned), and the width and height at [4] and [5].
                byte[] partInfo = (byte[]) this.partTable.get(new Byte(partId));
                errorLabel = "9";
                if (this.images[partInfo[1]] == null) {
                    this.images[partInfo[1]] = GameUtils.loadImage("/img/person/person" + partInfo[1] + ".png");
                }
                // When flipped, x offsets are negated and the anchor changes from 20 to 24. In
                // MIDP Graphics constants these are TOP|LEFT and TOP|RIGHT, so the part extends
                // leftward from its mirrored point.
                GameUtils.drawImageRegion(graphics, this.images[partInfo[1]], toUnsigned(partInfo[2]), toUnsigned(partInfo[3]), partInfo[4], partInfo[5], flip ? rightFrameAdjustment[transform] : leftFrameAdjustment[transform], offsetX * (flip ? -1 : 1) + x, offsetY + y, flip ? 24 : 20);
            }
        } catch (Exception e) {
            this.frameId = 0;
            System.out.println("人物画图出错 动作:" + actionIndex + "/" + this.actionFrames.length + "  帧数:" + frame + "/" + this.actionFrames[actionIndex].length + "  帧索引:" + this.frameId + "  延时:" + this.frameTick + " Error:" + errorLabel);
            e.printStackTrace();
        }

    }

    /**
     * Draws one equipment layer at the character's current action and actionFrame, placed like
     * body parts relative to anchor, camera and offset. It uses the layer's own rows, frame table
     * and part table with the character's images array. Images are not loaded here. A frame past
     * the layer's row draws nothing. Failures log the stage counter n and the row position.
     */
    private void drawEquipFrame(Graphics graphics, int[] cameraPos, int[] offset, FrameSet frameSet) {
        int n = 0;
        String str = "";

        try {
            if (frameSet != null) {
                n = 1;
                str = "indexAction:" + this.action + " " + (this.actionFrame * 2) + "/" + frameSet.rows[this.action].length;
                if (this.actionFrame * 2 < frameSet.rows[this.action].length) {
                    int frameIndex = toUnsigned(frameSet.rows[this.action][this.actionFrame * 2]);
                    n = 2;
                    if (frameSet.second == null) {
                        System.out.println("equipFrame frame null");
                    }

                    byte[] partData = (byte[]) frameSet.second.get(String.valueOf(frameIndex));
                    n = 3;
                    int[] leftMap = new int[]{0, 1, 2, 3, 4, 5, 6, 7};
                    int[] rightMap = new int[]{2, 3, 0, 1, 5, 4, 7, 6};

                    for (short j = 1; j < partData.length; j += 5) {
                        byte partId = partData[j];
                        int offsetX = partData[j + 1] + partData[j + 2];
                        byte offsetY = partData[j + 3];
                        byte transform = partData[j + 4];
                        byte[] subFrameInfo = (byte[]) frameSet.first.get(new Byte(partId));
                        GameUtils.drawImageRegion(graphics, this.images[subFrameInfo[1]], toUnsigned(subFrameInfo[2]), toUnsigned(subFrameInfo[3]), subFrameInfo[4], subFrameInfo[5], this.facingLeft ? rightMap[transform] : leftMap[transform], offsetX * (this.facingLeft ? -1 : 1) + this.anchorX - cameraPos[0] + offset[0], offsetY + this.anchorY - cameraPos[1] + offset[1], this.facingLeft ? 24 : 20);
                    }
                }
            }
        } catch (Exception e2) {
            System.out.println(n + ":" + str);
            System.out.println(e2.getMessage());
        }
    }

    /**
     * Renders the current frameId and, as side effects, rebuilds the hit boxes and the effectSlot
     * request. With flag false, only kind2 13, 6 and 10 continue, and then nothing is drawn but
     * boxes and marker effects are still computed. Equipment and weapon substitution apply only
     * when drawing for kinds 1 and 2. An exception resets frameId to 0 and logs the last part
     * record reached.
     */
    private void drawActionFrame(Graphics graphics, int[] cameraPos, int[] offset, boolean flag) {
        String str = "";

        try {
            if (!flag && this.kind2 != 13 && this.kind2 != 6 && this.kind2 != 10) {
                return;
            }
            this.hasAttackBox = false;
            this.hasHurtBox = false;
            int[] flipMap = new int[]{0, 1, 2, 3, 4, 5, 6, 7};
            int[] mirrorMap = new int[]{2, 3, 0, 1, 5, 4, 7, 6};
            if (this.frameTable == null) {
                System.out.println("frames null");
                return;
            }

            byte[] partData = (byte[]) this.frameTable.get(String.valueOf(this.frameId));
            if (partData == null) {
                System.out.println("type" + this.kind2 + " snow" + this.snowGrade + " action:" + this.action + " " + this.frameId + " frame null");
                return;
            }

            if (partData.length == 0) {
                System.out.println("frame 0");
                return;
            }

            // Boxes come from the same frame id. updateHitBoxes reads up to index 16 of the
            // record.
            byte[] boxData = (byte[]) this.boxTable.get(String.valueOf(this.frameId));
            this.updateHitBoxes(boxData);

            // Cleared on every processed frame, so effectSlot[2] is nonzero only after a frame
            // whose marker set it.
            this.effectSlot[0] = 0;
            this.effectSlot[1] = 0;
            this.effectSlot[2] = 0;
            this.effectSlot[3] = 0;
            this.effectSlot[4] = 0;

            for (short j = 1; j < partData.length; j += 5) {
                byte partId = partData[j];
                int offsetX = partData[j + 1] + partData[j + 2];
                byte offsetY = partData[j + 3];
                byte transform = partData[j + 4];
                byte[] subFrameInfo = (byte[]) this.partTable.get(new Byte(partId));
                str = this.frameId + " " + subFrameInfo[1] + " " + transform + " " + subFrameInfo.length;
                if (flag && (this.kind == 1 || this.kind == 2)) {
                    byte imageId = subFrameInfo[1];
                    // Images 118 and 119 are placeholders for the two equipment layers
                    if (this.snowGrade > 0) {
                        if (imageId == 118) {
                            this.drawEquipFrame(graphics, cameraPos, offset, this.weaponSetA);
                            continue;
                        }

                        if (imageId == 119) {
                            this.drawEquipFrame(graphics, cameraPos, offset, this.weaponSetB);
                            continue;
                        }
                    } else if (imageId == 118 || imageId == 119) {
                        continue;
                    }

                    // Weapon override: a body part whose unsigned id is a key in weaponTable is
                    // drawn from weaponTable's region instead, shifted by the level's offsets. The
                    // body part itself is then skipped.
                    if (this.weaponLevel > 0 && this.weaponTable != null) {
                        Integer key = new Integer(toUnsigned(partId));
                        if (this.weaponTable.containsKey(key)) {
                            byte[] partInfo = (byte[]) this.weaponTable.get(key);
                            byte weaponTransform = transform;
                            byte weaponOffsetX = this.weaponOffsets[key.intValue()][(this.weaponLevel - 1) * 2];
                            int weaponOffsetY = this.weaponOffsets[key.intValue()][(this.weaponLevel - 1) * 2 + 1];
                            // Per-class tweaks for specific part ids, weapon levels and frame ids.
                            // They change the transform or offsets for those poses only.
                            switch (this.kind2) {
                                case 1:
                                    if (this.variant == 0) {
                                        if ((key.intValue() == 4 || key.intValue() == 4 || key.intValue() == 4)
                                                && (this.frameId >= 0 && this.frameId <= 11 || this.frameId == 24 || this.frameId == 48)) {
                                            weaponTransform = 2;
                                        } else if (key.intValue() == 22 && (this.weaponLevel == 4 || this.weaponLevel == 3) && (this.frameId >= 78 && this.frameId <= 86 || this.frameId == 25 || this.frameId == 49)) {
                                            weaponOffsetX = this.weaponLevel == 4 ? (byte) -18 : (byte) -12;
                                            weaponOffsetY = 0;
                                        }
                                    }
                                    break;
                                case 3:
                                    if (key.intValue() == 9 && (this.weaponLevel == 2 || this.weaponLevel == 3)) {
                                        weaponTransform = 4;
                                        // Subtracting the region height partInfo[5] shifts the
                                        // part up by its own height when transform 4 is used.
                                        weaponOffsetY -= partInfo[5];
                                    }

                                    if (key.intValue() == 21 && (this.weaponLevel == 2 || this.weaponLevel == 3 || this.weaponLevel == 4) && (this.frameId == 25 || this.frameId == 41 || this.frameId == 70 || this.frameId == 86 || this.frameId >= 60 && this.frameId <= 68)) {
                                        weaponTransform = 3;
                                    }

                                    if (key.intValue() == 22 && (this.weaponLevel == 2 || this.weaponLevel == 3) && (this.frameId == 26 || this.frameId == 30 || this.frameId == 40 || this.frameId == 42 || this.frameId == 71 || this.frameId == 75 || this.frameId == 85 || this.frameId == 87)) {
                                        weaponTransform = 3;
                                    }
                                    break;
                                default:
                                    break;
                            }

                            // The weapon x offset is mirrored together with the part's own offset,
                            // so it stays on the same side of the body when facing left.
                            GameUtils.drawImageRegion(graphics, this.images[partInfo[1]], toUnsigned(partInfo[2]), toUnsigned(partInfo[3]), partInfo[4], partInfo[5], this.facingLeft ? mirrorMap[weaponTransform] : flipMap[weaponTransform], offsetX * (this.facingLeft ? -1 : 1) + this.anchorX - cameraPos[0] + offset[0] + weaponOffsetX * (this.facingLeft ? -1 : 1), offsetY + this.anchorY - cameraPos[1] + offset[1] + weaponOffsetY, this.facingLeft ? 24 : 20);
                            continue;
                        }
                    }
                }

                // Image ids 22 to 27, 53 and 54 are never drawn. They act only while frameTick is
                // 0, so each marker fires once per frame shown rather than once per tick.
                if (subFrameInfo[1] != 22 && subFrameInfo[1] != 23 && subFrameInfo[1] != 24 && subFrameInfo[1] != 25 && subFrameInfo[1] != 26 && subFrameInfo[1] != 27 && subFrameInfo[1] != 53 && subFrameInfo[1] != 54) {
                    if (flag) {
                        GameUtils.drawImageRegion(graphics, this.images[subFrameInfo[1]], toUnsigned(subFrameInfo[2]), toUnsigned(subFrameInfo[3]), subFrameInfo[4], subFrameInfo[5], this.facingLeft ? mirrorMap[transform] : flipMap[transform], offsetX * (this.facingLeft ? -1 : 1) + this.anchorX - cameraPos[0] + offset[0], offsetY + this.anchorY - cameraPos[1] + offset[1], this.facingLeft ? 24 : 20);
                    }
                } else if (this.frameTick == 0) {
                    // Marker parts spawn an effect at their position instead of being drawn
                    this.effectSlot[0] = offsetX * (this.facingLeft ? -1 : 1) + this.anchorX;
                    this.effectSlot[1] = offsetY + this.anchorY;
                    this.effectSlot[3] = this.facingLeft ? 0 : 1;
                    this.effectSlot[4] = this.strength;
                    // Marker image to effect id: 22→14, 23→22, 24→21, 25→15, 26→23, 27→24 and
                    // 53→38. Image 54 picks 40 or 41 from attackerType.
                    switch (subFrameInfo[1]) {
                        case 22:
                            this.effectSlot[2] = 14;
                            break;
                        case 23:
                            this.effectSlot[2] = 22;
                            break;
                        case 24:
                            this.effectSlot[2] = 21;
                            break;
                        case 25:
                            this.effectSlot[2] = 15;
                            break;
                        case 26:
                            this.effectSlot[2] = 23;
                            break;
                        case 27:
                            this.effectSlot[2] = 24;
                            break;
                        case 53:
                            this.effectSlot[2] = 38;
                            break;
                        case 54:
                            this.effectSlot[0] = offsetX * (this.facingLeft ? -1 : 1) + this.anchorX;
                            this.effectSlot[1] = offsetY + this.anchorY;
                            this.effectSlot[3] = this.facingLeft ? 0 : 1;
                            this.effectSlot[4] = this.strength;
                            if (this.attackerType == 2) {
                                this.effectSlot[2] = 41;
                            } else {
                                this.effectSlot[2] = 40;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }

        } catch (Exception e) {
            this.frameId = 0;
            System.out.println("人物画图出错 动作:" + this.action + "  帧数:" + this.actionFrame + "  帧索引:" + this.frameId + "  延时:" + this.frameTick + " Error:" + str);
            e.printStackTrace();
        }

    }

    /**
     * Reads a signed byte as 0 to 255 so table ids above 127 survive: -1 becomes 255 and -128
     * becomes 128.
     */
    public final int toUnsigned(byte b) {
        return b < 0 ? b + 256 : b;
    }

    /**
     * Draws floating texts and numbers above screen point x, y, starting 40 pixels up and rising 2
     * pixels per call. An entry is removed once age reaches 32, after 16 calls. From the third
     * entry on, drawing stops for this call when an entry is too close in age to the one before
     * it. The gap is 8 if the earlier entry is a number and 18 if it is text. Later entries stay
     * unaged until the gap opens.
     */
    private void drawPopups(Graphics graphics, int x, int y) {
        for (int i = 0; i < this.popups.size(); i++) {
            FloatText f = (FloatText) this.popups.elementAt(i);
            if (i - 1 > 0) {
                FloatText previous = (FloatText) this.popups.elementAt(i - 1);
                if (previous.number != 0) {
                    if (previous.age - f.age < 8) {
                        return;
                    }
                } else if (previous.age - f.age < 18) {
                    return;
                }
            }
            if (f.number != 0) {
                if (this.effectImage != null) {
                    // Numbers come from effectImage and are skipped, though still aged, when it is
                    // null. Green numbers pass 14 instead of 0 to drawNumber.
                    GameUtils.drawNumber(graphics, this.effectImage, f.number, 0, f.color == 0x00FF00 ? 14 : 0, 10, 14, x - 10, y - 40 - f.age, 36, true);
                }
            } else {
                GameUtils.drawShadowText(graphics, f.text, x, y - 40 - f.age, 33, 0, f.color, true);
            }
            f.age += 2;
            if (f.age >= 32) {
                this.popups.removeElementAt(i);
                --i;
            }
        }
    }

    /**
     * Per-frame entry point. It draws popups, wraps actionFrame into the current row, resolves
     * frameId, renders, and advances the animation by one tick. A disabled character neither draws
     * nor animates. An action with an empty frame row is asked to become idle, subject to
     * setAction's priority rules.
     */
    public final void paint(Graphics graphics, int[] cameraPos, int[] offset, boolean flag) {
        if (this.enabled) {
            this.drawPopups(graphics, this.anchorX - cameraPos[0] + offset[0], this.anchorY - cameraPos[1] + offset[1]);
            int indexAction = this.action;
            try {
                if (this.actionFrames[indexAction].length > 0) {
                    if (this.actionFrame >= this.actionFrames[indexAction].length / 2) {
                        this.actionFrame = 0;
                    }

                    this.frameId = this.toUnsigned(this.actionFrames[indexAction][this.actionFrame * 2]);
                    this.drawActionFrame(graphics, cameraPos, offset, flag);
                    this.advanceFrame(indexAction);
                    return;
                }

                this.setAction(0);
            } catch (Exception e2) {
                // Errors are logged and the frame is skipped, so animation does not advance on
                // this call.
                System.out.println("画人物" + this.kind2 + "出错:" + indexAction + "-" + this.actionFrame);
            }
        }

    }

    /**
     * Moves the character by its current action. Kind 5 walks horizontally by direction whatever
     * its action, and kind 3 never moves. Other kinds walk in action 1 (x) or action 2 (y), or
     * follow the action's scripted steps. Walking is cancelled to idle while status 27 runs.
     * Direction 0 means negative x and 2 means negative y; other values move the positive way.
     */
    private void updateMovement(Vector aVector) {
        int index;
        if (this.kind == 5) {
            this.moveWithCollision(this.getMoveSpeed() * (this.direction == 0 ? -1 : 1), 0, aVector);
        } else if (this.kind != 3) {
            // Confusion reverses movement direction
            index = this.statSlots[28].remaining > 0 ? -1 : 1;
            switch (this.action) {
                case 1: {
                    if (this.statSlots[27].remaining == 0) {
                        this.moveWithCollision(this.getMoveSpeed() * (this.direction == 0 ? -1 * index : index), 0, aVector);
                    } else {
                        this.setAction(0);
                    }
                    break;
                }
                case 2: {
                    if (this.statSlots[27].remaining == 0) {
                        this.moveWithCollision(0, this.getMoveSpeed() * (this.direction == 2 ? -1 * index : index), aVector);
                    } else {
                        this.setAction(0);
                    }
                    break;
                }
                default: {
                    // pendingMove survives only through the first five frames of reaction 6.
                    if (this.action != 6 || this.actionFrame >= 5) {
                        this.pendingMove = 0;
                    }
                    if (!this.stunned || this.ignoreStun) {
                        // Scripted step: actionMoves gives the x step for this frame, negated when
                        // facing left, with pendingMove as the y step. The nudge is spent once a
                        // move returns true. Stunned characters skip this unless ignoreStun is
                        // set.
                        if (this.actionMoves != null && this.moveEnabled && this.action < this.actionMoves.length && this.actionMoves[this.action] != null && this.actionMoves[this.action].length != 0 && this.actionFrame < this.actionMoves[this.action].length && this.moveWithCollision(this.facingLeft ? -this.actionMoves[this.action][this.actionFrame] : this.actionMoves[this.action][this.actionFrame], this.pendingMove, aVector)) {
                            this.pendingMove = 0;
                        }
                    }
                }
            }
        }

    }

    /**
     * Sums raw strength, the flat buffs in slots 4, 6 and 44, and scalePercent boosts from slot 7
     * and equipment entry 0. It then subtracts the debuffs in slots 5 and 45.
     */
    public final int getAttackPower() {
        return this.strength + this.statSlots[4].value - this.statSlots[5].debuff + this.statSlots[6].value + GameUtils.scalePercent(this.strength, this.statSlots[7].value) + GameUtils.scalePercent(this.strength, this.equipBonuses[0].value) + this.statSlots[44].value - this.statSlots[45].debuff;
    }

    /**
     * Called on the attacker with the target. Returns damage from 1 to 9999 and, as side effects,
     * may heal the attacker, sets isCritical and may set the target's critReady. The core is cubic
     * in the attack-to-defense ratio. Example: attack 200 against defense 100 gives ratio 200, and
     * 200*200/100*200*200/(5*10000) = 320 before the level and bonus terms.
     */
    public final int calculateDamage(PlayerCharacter player) {
        int n = 0;
        int strength = this.getAttackPower();
        int sumLevel;
        int attackerStrength;
        // Targets of kinds other than 1 and 2 use divisor 5 and a level term of 2*(level
        // difference) + own level. Example: a level 10 attacker against level 8 adds 2*2+10 = 14.
        // Against kinds 1 and 2 it adds just 2, and the divisor is 8.
        if (player.kind != 2 && player.kind != 1) {
            sumLevel = 5;
            attackerStrength = 2 * (this.level - player.level) + this.level;
        } else {
            sumLevel = 8;
            attackerStrength = this.level - player.level;
        }
        int standardDefense;
        if ((standardDefense = player.getDefense()) <= 0) {
            standardDefense = 1;
        }
        int damageStrengthRatio;
        // A ratio of 10 or less deals a flat 1 before the level term. The ratio is capped at 600.
        if ((damageStrengthRatio = strength * 100 / standardDefense) <= 10) {
            n = 1;
        } else {
            if (damageStrengthRatio >= 600) {
                damageStrengthRatio = 600;
            }
            n = damageStrengthRatio * damageStrengthRatio / 100 * damageStrengthRatio * this.getAttackPower() / (sumLevel * 10000);
        }
        // If the product wrapped negative in int arithmetic, damage becomes 9999. If the level
        // term would take it to zero or below, it becomes 1. Example: n 3 with a level term of -5
        // gives 1.
        if (n < 0) {
            n = 9999;
        } else if (n + attackerStrength <= 0) {
            n = 1;
        } else {
            n += attackerStrength;
        }
        if (this.statSlots[65].remaining > 0) {
            n *= 2;
        }
        // When slot 23 has a value, its chance is forced to 1 and rolled. On success the attacker
        // gains n*100/value/100 HP, clamped to the same total getMaxHp computes. Example: n 300
        // with value 10 heals 30.
        if (this.statSlots[23].value > 0) {
            this.statSlots[23].chance = 1;
            if (GameUtils.rollPercent(this.statSlots[23].chance)) {
                int lifeStealAmount;
                if ((lifeStealAmount = n * 100 / this.statSlots[23].value / 100) < 0) {
                    lifeStealAmount = 1;
                }
                this.currentHp += lifeStealAmount;
                int maxHp = this.baseMaxHp + GameUtils.scalePercent(this.baseMaxHp, this.statSlots[14].value) + this.statSlots[15].value + GameUtils.scalePercent(this.baseMaxHp, this.equipBonuses[3].value);
                if (this.currentHp >= maxHp) {
                    this.currentHp = maxHp;
                }
            }
        }
        int lifeStealAmount = 0;
        // Bonus by target class: a scalePercent share of n from one of slots 34 to 43, for target
        // kind2 4 to 13, added as an absolute value.
        switch (player.kind2) {
            case 4:
                lifeStealAmount = GameUtils.scalePercent(n, this.statSlots[35].value);
                break;
            case 5:
                lifeStealAmount = GameUtils.scalePercent(n, this.statSlots[34].value);
                break;
            case 6:
                lifeStealAmount = GameUtils.scalePercent(n, this.statSlots[36].value);
                break;
            case 7:
                lifeStealAmount = GameUtils.scalePercent(n, this.statSlots[37].value);
                break;
            case 8:
                lifeStealAmount = GameUtils.scalePercent(n, this.statSlots[38].value);
                break;
            case 9:
                lifeStealAmount = GameUtils.scalePercent(n, this.statSlots[39].value);
                break;
            case 10:
                lifeStealAmount = GameUtils.scalePercent(n, this.statSlots[41].value);
                break;
            case 11:
                lifeStealAmount = GameUtils.scalePercent(n, this.statSlots[40].value);
                break;
            case 12:
                lifeStealAmount = GameUtils.scalePercent(n, this.statSlots[42].value);
                break;
            case 13:
                lifeStealAmount = GameUtils.scalePercent(n, this.statSlots[43].value);
                break;
        }
        n += Math.abs(lifeStealAmount);
        int typeDamageBonus;
        // The attacker's combo step 0 to 3 scales damage by its class row in defenseMods. Example:
        // kind2 2 passes 120 to scalePercent at step 3 and 90 at step 0.
        if ((typeDamageBonus = this.sequenceStep) >= 0 && typeDamageBonus <= 3) {
            switch (this.kind2) {
                case 1:
                    if (this.variant == 0) {
                        n = GameUtils.scalePercent(n, this.defenseMods[0][typeDamageBonus]);
                    } else {
                        n = GameUtils.scalePercent(n, this.defenseMods[1][typeDamageBonus]);
                    }
                    break;
                case 2:
                    n = GameUtils.scalePercent(n, this.defenseMods[2][typeDamageBonus]);
                    break;
                case 3:
                    n = GameUtils.scalePercent(n, this.defenseMods[3][typeDamageBonus]);
                    break;
            }
        }
        // No crit is possible while the target's slot 53 runs. Otherwise slot 17 is the crit roll,
        // which doubles damage and adds slot 16's flat bonus.
        if (player.statSlots[53].remaining == 0) {
            if (GameUtils.rollPercent(this.statSlots[17].value)) {
                this.isCritical = true;
                n *= 2;
                if (this.statSlots[16].value != 0) {
                    n += this.statSlots[16].value;
                }
            } else {
                this.isCritical = false;
            }
        } else {
            this.isCritical = false;
        }
        // Ultimate actions pass 110 to scalePercent, after which damage is clamped to 1 to 9999.
        if (isUltimateAction(this.action)) {
            n = GameUtils.scalePercent(n, 110);
        }
        if (n > 9999) {
            n = 9999;
        }
        if (n < 1) {
            n = 1;
        }
        // For targets of kinds other than 1 and 2, critReady gets a roll of n*600/currentHp when
        // that is under 100; bigger hits clear it. Example: 10 damage on 200 HP rolls 30. tryDodge
        // reads the flag for kind 4.
        if (player.kind != 2 && player.kind != 1 && player.currentHp > 0) {
            if ((typeDamageBonus = n * 600 / player.currentHp) < 100) {
                player.critReady = GameUtils.rollPercent(typeDamageBonus);
            } else {
                player.critReady = false;
            }
        }

        GameUtils.logMessage(this.name + " 攻击 " + player.name + "=> 攻击力:" + strength + " / 敌人防御:" + player.getDefense() + " =系数:" + damageStrengthRatio + " *武器:" + this.getAttackPower() + " / 倍数" + sumLevel + " 对敌附加伤害:" + attackerStrength + " -> " + n + " 暴击:" + this.isCritical);
        return n;
    }

    /**
     * Base plus flat and scalePercent buffs, minus the debuffs in slots 10 and 47. Slot 66 adds
     * base defense a second time. Only an exact 0 becomes 1; calculateDamage separately treats
     * zero or negative defense as 1.
     */
    public int getDefense() {
        int n = this.baseDefense + this.statSlots[8].value + this.statSlots[9].value - this.statSlots[10].debuff + GameUtils.scalePercent(this.baseDefense, this.statSlots[11].value) + this.statSlots[46].value - this.statSlots[47].debuff;
        if (this.statSlots[66].remaining > 0) {
            n += this.baseDefense;
        }
        if (n == 0) {
            n = 1;
        }
        return n;
    }

    /**
     * The same total that calculateDamage uses to clamp its heal. applyStatEffect clamps currentHp
     * to it.
     */
    public final int getMaxHp() {
        return this.baseMaxHp + GameUtils.scalePercent(this.baseMaxHp, this.statSlots[14].value) + this.statSlots[15].value + GameUtils.scalePercent(this.baseMaxHp, this.equipBonuses[3].value);
    }

    /**
     * Drops to zero or below when the debuffs in slots 21 and 49 outweigh the bonuses.
     * updateMovement multiplies it by the direction sign.
     */
    public final int getMoveSpeed() {
        return this.baseMoveSpeed + this.statSlots[20].value - this.statSlots[21].debuff + this.equipBonuses[2].value + this.statSlots[48].value - this.statSlots[49].debuff;
    }

    /**
     * Auto-advances a combo. Once an attack's animation finishes, it moves to the next action in
     * getSequence and assigns action directly; advanceFrame has already wrapped actionFrame to 0.
     * It holds on recovery actions 22 to 26, which startSequence advances. After the final step it
     * returns to idle through setAction.
     */
    private void advanceSequence() {
        if (this.sequenceStep >= 0 && this.autoSequence && this.animationDone) {
            if (this.sequenceStep >= 0 && this.sequenceStep < this.getSequence().length - 1) {
                if (this.action < 22 || this.action > 26) {
                    this.sequenceStep++;
                    this.action = this.getSequence()[this.sequenceStep];
                }
            } else {
                this.sequenceStep = -1;
                this.setAction(0);
            }
        }
    }

    /**
     * Adds a text popup unless one with the status 27 text is present. This also keeps status 27
     * from stacking a second copy of its own popup.
     */
    public final void addStatusText(String str, int n) {
        boolean flag = false;
        for (int i = 0; i < this.popups.size(); i++) {
            FloatText f;
            if ((f = (FloatText) this.popups.elementAt(i)).text.equals("晕")) {
                flag = true;
                break;
            }
        }
        if (!flag) {
            FloatText f;
            (f = new FloatText()).color = n;
            f.text = str;
            this.popups.addElement(f);
        }
    }

    /**
     * Rolls each status the attacker has a chance for and applies it here through setStatus with
     * add 1. Most last 20 and use the attacker's value as strength. 27 and 28 use the value as
     * duration, and 32 lasts 10. 26 is blocked while this character's slot 56 runs, 27 is not
     * reapplied while active, and 32 is blocked while the attacker's slot 55 runs.
     */
    public final void applyStatusFrom(PlayerCharacter player) {
        if (player.statSlots[19].chance > 0 && GameUtils.rollPercent(player.statSlots[19].chance)) {
            this.setStatus(19, 20, player.statSlots[19].value, 0, 1);
        }

        if (player.statSlots[10].chance > 0 && GameUtils.rollPercent(player.statSlots[10].chance)) {
            this.setStatus(10, 20, player.statSlots[10].value, 0, 1);
        }

        if (player.statSlots[5].chance > 0 && GameUtils.rollPercent(player.statSlots[5].chance)) {
            this.setStatus(5, 20, player.statSlots[5].value, 0, 1);
        }

        if (player.statSlots[21].chance > 0 && GameUtils.rollPercent(player.statSlots[21].chance)) {
            this.setStatus(21, 20, player.statSlots[21].value, 0, 1);
        }

        if (player.statSlots[26].chance > 0 && this.statSlots[56].remaining == 0 && GameUtils.rollPercent(player.statSlots[26].chance)) {
            this.setStatus(26, 20, player.statSlots[26].value, 0, 1);
        }

        if (player.statSlots[27].chance > 0 && this.statSlots[27].remaining == 0 && GameUtils.rollPercent(player.statSlots[27].chance)) {
            this.setStatus(27, player.statSlots[27].value, 0, 0, 1);
        }

        if (player.statSlots[28].chance > 0 && GameUtils.rollPercent(player.statSlots[28].chance)) {
            this.setStatus(28, player.statSlots[28].value, 0, 0, 1);
        }

        if (player.statSlots[32].chance > 0 && player.statSlots[55].remaining == 0 && GameUtils.rollPercent(player.statSlots[32].chance)) {
            this.setStatus(32, 10, player.statSlots[32].value, 0, 1);
        }
    }

    /**
     * Applies status nstate to kinds 1 and 4 only, setting remaining to time * 1000 in the units
     * updateStatus counts down. With add 1 the per-status rules run. Penalties (flag) store damage
     * as debuff and set isDebuff; everything else ends with value = damage. Example: setStatus(5,
     * 20, 15, 0, 1) on a fresh slot gives remaining 20000 and debuff 15, and shows its popup text
     * once.
     */
    public final void setStatus(int nstate, int time, int damage, int source, int add) {
        if (this.kind == 1 || this.kind == 4) {
            boolean flag = false;
            this.statSlots[nstate].remaining = time * 1000;
            this.statSlots[nstate].chance = source;
            if (add == 1) {
                switch (nstate) {
                    // Periodic statuses: interval 2000 and an immediate applyStatEffect. The value
                    // check keeps the larger of old and new for that first application.
                    case 1:
                    case 2:
                    case 3:
                    case 7:
                    case 11:
                    case 13:
                    case 17:
                    case 18:
                    case 20:
                    case 24:
                    case 63:
                    case 64:
                        this.statSlots[nstate].interval = 2000;
                        this.statSlots[nstate].active = add;
                        this.statSlots[nstate].remaining = time * 1000;
                        this.statSlots[nstate].chance = source;
                        if (damage > this.statSlots[nstate].value) {
                            this.statSlots[nstate].value = damage;
                        }
                        this.applyStatEffect(this.statSlots[nstate]);
                        break;
                    // Penalty cases show their popup only when the slot was not already penalized,
                    // then overwrite the debuff with the new amount.
                    case 5:
                        if (this.statSlots[nstate].debuff == 0) {
                            this.addStatusText("-攻", 0xFF0000);
                        }
                        this.statSlots[nstate].debuff = damage;
                        flag = true;
                        break;
                    case 10:
                        if (this.statSlots[nstate].debuff == 0) {
                            this.addStatusText("-防", 0xff0000);
                        }
                        this.statSlots[nstate].debuff = damage;
                        flag = true;
                        break;
                    case 19:
                        if (this.statSlots[nstate].debuff == 0) {
                            this.addStatusText("-闪", 0x00FF0000);
                        }
                        this.statSlots[nstate].debuff = damage;
                        flag = true;
                        break;
                    case 21:
                        if (this.statSlots[nstate].debuff == 0) {
                            this.addStatusText("减速", 0xFF0000);
                        }
                        flag = true;
                        this.statSlots[nstate].debuff = damage;
                        break;
                    case 26:
                        if (this.statSlots[nstate].debuff == 0) {
                            this.addStatusText("中毒", 0x00FF00);
                        }
                        flag = true;
                        this.statSlots[nstate].interval = 2000;
                        this.statSlots[nstate].debuff = damage;
                        break;
                    case 27:
                        this.addStatusText("晕", 0xFFFFFF);
                        flag = true;
                        // Status 27 also requests action 29 now, and updateStatus keeps requesting
                        // it while the timer runs.
                        this.setAction(29);
                        break;
                    case 28:
                        this.addStatusText("混乱", 0xFFFFFF);
                        flag = true;
                        break;
                    // Status 30 ignores time and damage: a fixed 10000 remaining, a tick every
                    // 1000 with value 20, and a return before the common tail.
                    case 30:
                        this.statSlots[nstate].remaining = 10000;
                        this.statSlots[nstate].interval = 1000;
                        this.statSlots[nstate].value = 20;
                        this.statSlots[nstate].active = add;
                        this.addStatusText("回血", 0xff0000);
                        return;
                    case 32:
                        if (this.statSlots[nstate].debuff == 0) {
                            this.addStatusText("流血", 0xFF0000);
                        }
                        this.statSlots[nstate].interval = 2000;
                        this.statSlots[nstate].debuff = damage;
                        flag = true;
                        break;
                    // Statuses 53 to 58 clear a related status timer, and 53 to 56 also last
                    // 30000. 56 falls through into 57's case and so clears slot 26 as well.
                    case 53:
                        this.statSlots[nstate].remaining = 30000;
                        break;
                    case 54:
                        this.statSlots[nstate].remaining = 30000;
                        this.statSlots[27].remaining = 0;
                        break;
                    case 55:
                        this.statSlots[nstate].remaining = 30000;
                        this.statSlots[32].remaining = 0;
                        break;
                    case 56:
                        this.statSlots[nstate].remaining = 30000;
                    case 57:
                        this.statSlots[26].remaining = 0;
                        break;
                    case 58:
                        this.statSlots[32].remaining = 0;
                        break;
                }
            }
            // Common tail: active takes add. Penalties get isDebuff, which lets updateStatus count
            // them down even when not active; other statuses store damage as value.
            this.statSlots[nstate].active = add;
            if (flag) {
                this.statSlots[nstate].isDebuff = true;
            } else {
                this.statSlots[nstate].value = damage;
            }
        }
    }

    /**
     * Applies one dose of a status by slot index. Slot 1 adds scalePercent(baseMaxHp, value) once
     * and 30 adds it every tick. Slot 2 adds a flat value once, and 63 and 64 add it every tick.
     * Slot 3 restores mana up to 1000, and 26 and 32 drain their debuff. A nonzero HP change shows
     * a number popup, green for 26. HP ends clamped to 0 through getMaxHp.
     */
    public final void applyStatEffect(StatSlot s) {
        int n3 = 0;
        int color = 0xFF0000;
        switch (s.index) {
            case 1:
                s.remaining = 0;
            case 30:
                n3 = GameUtils.scalePercent(this.baseMaxHp, s.value);
                this.currentHp += n3;
                break;
            case 2:
                s.remaining = 0;
            case 63:
            case 64:
                this.currentHp += s.value;
                n3 = s.value;
                break;
            case 3:
                this.mana += GameUtils.scalePercent(1000, s.value);
                if (this.mana >= 1000) {
                    this.mana = 1000;
                }
                break;
            case 26:
                color = 0x00FF00;
                n3 = -s.debuff;
                this.currentHp += n3;
                break;
            case 32:
                n3 = -s.debuff;
                this.currentHp += n3;
        }
        if (n3 != 0) {
            FloatText f;
            (f = new FloatText()).number = n3;
            f.color = color;
            this.popups.addElement(f);
        }
        if (this.currentHp > this.getMaxHp()) {
            this.currentHp = this.getMaxHp();
        }
        if (this.currentHp < 0) {
            this.currentHp = 0;
        }
    }

    /**
     * Runs each tick while not stunned. Every listed slot that is active or penalized counts down
     * by GameConfig.cellSize, clears its debuff or value on expiry, and fires applyStatEffect each
     * time elapsed reaches its interval. Slot 24 never counts down. Example: status 26 with
     * interval 2000 fires every time elapsed reaches 2000, then restarts from 0.
     */
    private void updateStatus() {
        if (!this.stunned) {
            for (int i = 0; i < buffIds.length; i++) {
                if (this.statSlots[buffIds[i]].active == 1 || this.statSlots[buffIds[i]].isDebuff) {
                    if (this.statSlots[buffIds[i]].remaining > 0 && buffIds[i] != 24) {
                        this.statSlots[buffIds[i]].remaining -= GameConfig.cellSize;
                    }
                    if (this.statSlots[buffIds[i]].remaining <= 0) {
                        this.statSlots[buffIds[i]].remaining = 0;
                        this.statSlots[buffIds[i]].interval = 0;
                        if (this.statSlots[buffIds[i]].isDebuff) {
                            this.statSlots[buffIds[i]].debuff = 0;
                            this.statSlots[buffIds[i]].isDebuff = false;
                        } else {
                            this.statSlots[buffIds[i]].value = 0;
                        }
                    } else if (this.statSlots[buffIds[i]].interval > 0) {
                        this.statSlots[buffIds[i]].elapsed += GameConfig.cellSize;
                        if (this.statSlots[buffIds[i]].elapsed >= this.statSlots[buffIds[i]].interval) {
                            this.statSlots[buffIds[i]].elapsed = 0;
                            this.applyStatEffect(this.statSlots[buffIds[i]]);
                        }
                    }
                }
            }
            // Slot 24 with a value restores HP to baseMaxHp whenever HP falls below
            // scalePercent(baseMaxHp, 60), and decrements charges each time.
            if (this.statSlots[24].value != 0 && this.currentHp < GameUtils.scalePercent(this.baseMaxHp, 60)) {
                this.currentHp = this.baseMaxHp;
                this.statSlots[24].charges--;
            }
            // Requested on every tick while the timer runs. setAction's priority rules decide
            // whether it takes over.
            if (this.statSlots[27].remaining > 0 && (this.kind == 1 || this.kind == 4)) {
                this.setAction(29);
            }
        }
    }

    /**
     * One logic update in a fixed order: stun request, status timers, movement, combo advance,
     * then ending a finished ultimate. walkAreas is the rectangle list used by moveWithCollision.
     */
    public void tick(Vector walkAreas) {
        // Stunned characters are pushed toward action 8, which has the highest priority, unless
        // autoSequence is off.
        if (this.stunned && this.autoSequence) {
            this.setAction(8);
        }
        this.updateStatus();
        this.updateMovement(walkAreas);
        this.advanceSequence();
        // An ultimate action (the key-9 skill) returns to idle once its animation has played.
        if (isUltimateAction(this.action) && this.animationDone) {
            // Set directly because setAction refuses lower-priority requests while an ultimate is
            // running.
            this.action = 0;
            this.actionFrame = 0;
        }
    }

    /**
     * Stores the direction and, unless an attack or recovery action is running, sets facingLeft
     * for directions 0 and 1, inverted while slot 28 runs. Other directions keep the current
     * facing. Status 27 freezes both direction and facing.
     */
    public final void setFacing(int direction) {
        if (this.statSlots[27].remaining > 0) {
            return;
        }

        this.direction = direction;
        if (!isAttackAction(this.action) && !isEffectAction(this.action)) {
            if (direction == 0) {
                this.facingLeft = true;
                if (this.statSlots[28].remaining > 0) {
                    this.facingLeft = !this.facingLeft;
                }
            } else if (direction == 1) {
                this.facingLeft = false;
                if (this.statSlots[28].remaining > 0) {
                    this.facingLeft = !this.facingLeft;
                }
            }
        }
    }

    /**
     * Switches to nextAction if actionPriority allows. Re-requesting the current action only
     * restarts reactions 5, 6 and 7, and only 5 also resets frameTick. An action of equal or
     * higher priority replaces the current one and abandons any combo. A lower one is refused
     * during an ultimate action. Otherwise idle may start walking, a request for idle from a recovery or
     * attack action waits for the animation to end, and any other request is taken once the
     * animation is done.
     */
    public final void setAction(int nextAction) {
        // Kept only for the error log.
        int oldAction = this.action;
        try {
            if (nextAction == this.action) {
                // Re-requesting reaction 5 also restarts its tick count; 6 and 7 keep frameTick.
                if (nextAction == 5) {
                    this.frameTick = 0;
                }
                if (nextAction == 6 || nextAction == 7 || nextAction == 5) {
                    this.pendingMove = 0;
                    this.action = nextAction;
                    this.actionFrame = 0;
                    this.animationDone = false;
                    this.frameId = (short) this.actionFrames[this.action][this.actionFrame * 2];
                }
            } else if (actionPriority[nextAction] >= actionPriority[this.action]) {
                this.sequenceStep = -1;
                this.action = nextAction;

                this.actionFrame = 0;
                this.animationDone = false;
                this.frameId = (short) this.actionFrames[this.action][this.actionFrame * 2];
            } else {
                if (isUltimateAction(this.action)) {
                    return;
                }
                // Idle can start walking directly even though walking has lower priority.
                if (this.action == 0 && (nextAction == 1 || nextAction == 2)) {
                    this.action = nextAction;
                    this.actionFrame = 0;
                }
                if (nextAction == 0 && (this.action >= 22 && this.action <= 26 || this.action == 32)) {
                    if (this.animationDone) {
                        this.sequenceStep = -1;
                        this.action = nextAction;
                        this.actionFrame = 0;
                        this.action = 0;
                    }
                } else if (nextAction == 0 && (this.action >= 9 && this.action <= 18 || this.action == 30 || this.action == 31)) {
                    this.autoSequence = false;
                    if (this.animationDone) {
                        this.actionFrame = 0;
                        // Pick the recovery action that follows the finished attack
                        byte lastAction = 0;
                        if (this.kind2 == 1) {
                            if (this.variant == 1) {
                                switch (this.action) {
                                    case 12:
                                        lastAction = 26;
                                        break;
                                    case 13:
                                        lastAction = 25;
                                        break;
                                    case 14:
                                        lastAction = 26;
                                        break;
                                }
                            }
                            if (this.variant == 0) {
                                switch (this.action) {
                                    case 12:
                                    case 13:
                                        lastAction = 25;
                                        break;
                                    case 14:
                                        lastAction = 24;
                                        break;
                                }
                            }
                        }
                        if (this.kind2 == 2) {
                            switch (this.action) {
                                case 12:
                                case 13:
                                    lastAction = 25;
                                    break;
                            }
                        }
                        if (this.kind2 == 3) {
                            switch (this.action) {
                                case 12:
                                    lastAction = 25;
                                    break;
                                case 13:
                                case 14:
                                case 15:
                                    lastAction = 26;
                                    break;
                                case 16:
                                case 17:
                                    lastAction = 32;
                                    break;
                            }
                        }
                        // Shared fallback. Action 12 ends the combo in idle, and 16 and 31 have no
                        // entry, so they also end in 0.
                        if (lastAction == 0) {
                            switch (this.action) {
                                case 9:
                                case 13:
                                    lastAction = 22;
                                    break;
                                case 10:
                                case 14:
                                    lastAction = 23;
                                    break;
                                case 11:
                                case 15:
                                    lastAction = 24;
                                    break;
                                case 12:
                                    lastAction = 0;
                                    this.sequenceStep = -1;
                                    break;
                                case 17:
                                    lastAction = 25;
                                    break;
                                case 18:
                                    lastAction = 26;
                                    break;
                                case 30:
                                    lastAction = 32;
                            }
                        }
                        this.action = lastAction;
                        // At the final combo step the recovery is dropped and a nested setAction
                        // returns the character to idle.
                        if (this.sequenceStep == this.getSequence().length - 1) {
                            this.sequenceStep = -1;
                            this.actionFrame = 0;
                            this.setAction(0);
                        }
                        // A recovery with no frames in actionFrames falls straight to idle.
                        if (this.actionFrames[this.action].length == 0) {
                            this.actionFrame = 0;
                            this.action = 0;
                            this.sequenceStep = -1;
                        }
                    }
                } else if (this.animationDone) {
                    this.sequenceStep = -1;
                    this.action = nextAction;
                    this.actionFrame = 0;
                }
            }
        } catch (Exception e) {
            System.out.println("人物类型:" + this.kind2 + " 设置动作:" + oldAction + "->" + nextAction);
            e.printStackTrace();
        }
    }

    /**
     * Counts ticks on the current pair and moves to the next pair when frameTick reaches its
     * duration byte. After the last pair it sets animationDone for this tick and wraps actionFrame
     * to 0. Example: durations 2 and 3 give 5 ticks per cycle.
     */
    private void advanceFrame(int indexAt) {
        this.frameTick++;
        this.animationDone = false;
        if (this.frameTick >= this.actionFrames[indexAt][this.actionFrame * 2 + 1]) {
            this.frameTick = 0;
            this.actionFrame++;
        }
        if (this.actionFrame >= this.actionFrames[indexAt].length / 2) {
            this.animationDone = true;
            this.actionFrame = 0;
        }
    }

    /**
     * Treats aVector as int[4] rectangles (x, y, width, height) the anchor point may stand in. The
     * point moves by xDir and yDir. If it lands inside any rectangle, the move stands and false is
     * returned. If it lands in none, it is pulled back to the edge of the rectangle it started in
     * along the axes that moved, and true is returned.
     */
    public final boolean moveWithCollision(int xDir, int yDir, Vector aVector) {
        int[] resetAt = new int[]{this.anchorX, this.anchorY};
        this.anchorX += xDir;
        this.anchorY += yDir;
        boolean free = true;
        int amt = aVector.size();
        for (int i = 0; i < amt; i++) {
            int[] near = (int[]) aVector.elementAt(i);
            if (GameUtils.rectsOverlap(this.anchorX, this.anchorY, 1, 1, near[0], near[1], near[2], near[3])) {
                free = false;
                break;
            }
        }
        if (free) {
            for (int i = 0; i < amt; i++) {
                int[] near = (int[]) aVector.elementAt(i);
                if (GameUtils.rectsOverlap(resetAt[0], resetAt[1], 1, 1, near[0], near[1], near[2], near[3])) {
                    if (xDir > 0) {
                        // Clamps to the last column inside (x + width - 1) when moving right and
                        // to the first column when moving left; y works the same way. Example: a
                        // zero-based area 100 wide, moving from 98 by +5, lands at 103 and is set
                        // back to 99.
                        if (this.anchorX > near[0] + near[2] - 1) {
                            resetAt[0] = near[0] + near[2] - 1;
                        }
                    } else if (xDir < 0 && this.anchorX < near[0]) {
                        resetAt[0] = near[0];
                    }
                    if (yDir > 0) {
                        if (this.anchorY > near[1] + near[3] - 1) {
                            resetAt[1] = near[1] + near[3] - 1;
                        }
                    } else if (yDir < 0 && this.anchorY < near[1]) {
                        resetAt[1] = near[1];
                    }
                    this.setPosition(resetAt[0], resetAt[1]);
                    break;
                }
            }
        }

        return free;
    }

    public final void setPosition(int x, int y) {
        this.anchorX = x;
        this.anchorY = y;
    }

    /**
     * Combo input. With no combo running, it starts the sequence at step 0. From a recovery action
     * (22 to 26 or 32) it advances to the next step, ending in idle past the last one. Guard
     * reactions 5 to 7 are cancelled to idle instead, and ultimate actions and status 27 ignore
     * the input.
     */
    public final void startSequence() {
        // A fresh combo starts at step 0 with frames reset. A player's first combo action is 9,
        // not a recovery, so the advance below does not also fire on that call.
        if (!isUltimateAction(this.action)) {
            if (this.statSlots[27].remaining > 0) {
                return;
            }
            if (isGuardAction(this.action)) {
                this.setAction(0);
                return;
            }
            this.autoSequence = true;
            if (this.sequenceStep < 0) {
                this.actionFrame = 0;
                this.frameTick = 0;
                this.action = this.getSequence()[0];
                this.sequenceStep = 0;
            }
            // In a recovery, input jumps to the next combo attack directly; past the last step the
            // combo ends in idle.
            if (this.action >= 22 && this.action <= 26 || this.action == 32) {
                this.sequenceStep++;
                if (this.sequenceStep < this.getSequence().length) {
                    this.action = this.getSequence()[this.sequenceStep];
                } else {
                    this.sequenceStep = -1;
                    this.actionFrame = 0;
                    this.setAction(0);
                }
            }
        }
    }

    /**
     * Box record: bytes 1 to 8 hold the attack box and 9 to 16 the hurt box, each as top, bottom,
     * left and right built from summed byte pairs. A box exists when any second byte of its pairs
     * is nonzero. Facing left mirrors the box about anchorX. Example: left 5 and right 20 at
     * anchorX 100 give x 105, width 15 facing right, and x 80, width 15 facing left.
     */
    private void updateHitBoxes(byte[] boxData) {
        this.hasAttackBox = false;
        this.hasHurtBox = false;
        if (boxData[2] != 0 || boxData[4] != 0 || boxData[6] != 0 || boxData[8] != 0) {
            this.hasAttackBox = true;
            this.attackBox[0] = this.facingLeft ? this.anchorX - (boxData[7] + boxData[8]) : boxData[5] + boxData[6] + this.anchorX;
            this.attackBox[1] = boxData[1] + boxData[2] + this.anchorY;
            this.attackBox[2] = boxData[7] + boxData[8] - (boxData[5] + boxData[6]);
            this.attackBox[3] = boxData[3] + boxData[4] - (boxData[1] + boxData[2]);
        }
        if (boxData[10] != 0 || boxData[12] != 0 || boxData[14] != 0 || boxData[16] != 0) {
            this.hasHurtBox = true;
            this.hurtBox[0] = this.facingLeft ? this.anchorX - (boxData[15] + boxData[16]) : boxData[13] + boxData[14] + this.anchorX;
            this.hurtBox[1] = boxData[9] + boxData[10] + this.anchorY;
            this.hurtBox[2] = boxData[15] + boxData[16] - (boxData[13] + boxData[14]);
            this.hurtBox[3] = boxData[11] + boxData[12] - (boxData[9] + boxData[10]);
        }
    }

    /**
     * Actions 21, 33 and 34 are the ultimate (key 9): they take no hit reaction and ignore combo input.
     */
    public static final boolean isUltimateAction(int act) {
        if (act != 33 && act != 34 && act != 21) {
            return false;
        }
        return true;
    }

    /**
     * Hit reactions 5, 6 and 7. startSequence cancels them to idle instead of starting a combo.
     */
    public final boolean isGuardAction(int act) {
        if (act != 5 && act != 6 && act != 7) {
            return false;
        }
        return true;
    }

    /**
     * Kind 1 reads actionSequences by class and level band: kind2 3 uses rows 0 to 4, kind2 1
     * variant 1 rows 5 to 9, variant 0 rows 10 to 14, and kind2 2 rows 15 to 19. Example: kind2 2
     * at level 45 gives 3*5+2 = 17, the combo 9, 10, 9, 10, 11, 12. Other kinds use typeSequences
     * indexed by kind2. The class order differs from getMoveFrameIndex.
     */
    public final byte[] getSequence() {
        byte[] sequence;
        if (this.kind == 1) {
            int nindex = 0;
            if (this.kind2 == 1) {
                nindex = this.variant == 0 ? 2 : 1;
            } else if (this.kind2 == 2) {
                nindex = 3;
            } else if (this.kind2 == 3) {
                nindex = 0;
            }
            if (this.level >= 0 && this.level <= 20) {
                nindex *= 5;
            }
            if (this.level >= 21 && this.level <= 40) {
                nindex = nindex * 5 + 1;
            }
            if (this.level >= 41 && this.level <= 60) {
                nindex = nindex * 5 + 2;
            }
            if (this.level >= 61 && this.level <= 80) {
                nindex = nindex * 5 + 3;
            }
            if (this.level >= 81 && this.level <= 100) {
                nindex = nindex * 5 + 4;
            }
            sequence = this.actionSequences[nindex];
        } else {
            sequence = typeSequences[this.kind2];
        }
        return sequence;
    }

    /**
     * A popup entry. A nonzero number draws digits from effectImage, otherwise the text is drawn.
     * age is both its rise in pixels and its lifetime counter.
     */
    private static class FloatText {
        public int age = 0;
        public int color = 0xFFFFFF;
        public String text = "";
        public int number = 0;

        private FloatText() {
        }
    }


}
