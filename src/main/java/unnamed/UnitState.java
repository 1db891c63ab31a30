/*
 * Holds one task or unit record as public fields: title, rewards, goal, counters, stats, timing
 * and board position. The constructor and reset both set goal to -1,-1 and zero the counters and
 * stats arrays in place, so the same array objects are kept.
 */
package unnamed;

public final class UnitState {

    public int id;
    public String title;
    public byte taskType;
    /**
     * Null in a new instance and set back to null by reset.
     */
    public String[][] options;
    public String description;
    public int hp;
    public int rewardCopper;
    public int rewardMerit;
    public int rewardExp;
    /**
     * items and messages are null both in a new instance and after reset, so code that reads them
     * must handle null.
     */
    public ItemTemplate[] items;
    /**
     * Goal type (1 kill, 2 item, 4 find, 6 morale) and value; -1 until the task details are loaded.
     */
    public int[] goal = {-1, -1};
    public boolean completed;
    public String[] messages;
    /**
     * Three counters, zeroed in place by both the constructor and reset.
     */
    public int[] statusCounters = new int[3];
    public String globalEvents;
    public int level;
    public int[] stats = new int[3];
    public int rewardRank;
    public int gold;
    public long endTime, startTime;
    public boolean globalEventsLoaded = false;
    public int row, column;
    public int priority;
    public boolean hidden;
    public boolean selected;
    public int turn;
    public String targetName;
    public int rewardLevel;
    public boolean teamTask, autoStart;
    public int score, damage, bonus;
    public int teamRoom;

    /**
     * globalEvents and options stay null here, while reset sets globalEvents to "".
     */
    public UnitState() {
        this.title = "";
        this.description = "";
        this.completed = false;
        this.targetName = "";
        this.goal[0] = -1;
        this.goal[1] = -1;
        this.statusCounters[0] = 0;
        this.statusCounters[1] = 0;
        this.statusCounters[2] = 0;
        this.stats[0] = 0;
        this.stats[1] = 0;
        this.stats[2] = 0;
        this.taskType = 0;
        this.row = 0;
        this.column = 0;
        this.globalEventsLoaded = false;
        this.hidden = false;
        this.selected = false;
        this.turn = 0;
        this.priority = 0;
    }

    /**
     * Clears the game data, but priority, selected and targetName keep their values.
     */
    public final void reset() {
        // teamTask, autoStart, score, damage, bonus, teamRoom and rewardLevel are not changed here
        // either, so a reused instance keeps their earlier values.
        this.id = 0;
        this.title = "";
        this.taskType = 0;
        this.options = null;
        this.description = "";
        this.hp = 0;
        this.rewardCopper = 0;
        this.rewardMerit = 0;
        this.rewardExp = 0;
        this.items = null;
        this.goal[0] = -1;
        this.goal[1] = -1;
        this.completed = false;
        this.messages = null;
        this.statusCounters[0] = 0;
        this.statusCounters[1] = 0;
        this.statusCounters[2] = 0;
        this.level = 0;
        this.stats[0] = 0;
        this.stats[1] = 0;
        this.stats[2] = 0;
        this.rewardRank = 0;
        this.gold = 0;
        this.startTime = 0L;
        this.endTime = 0L;
        this.globalEvents = "";
        this.globalEventsLoaded = false;
        this.hidden = false;
        this.row = 0;
        this.column = 0;
        this.turn = 0;
    }
}
