/*
 * A plain stand-in for the game's server, which is not rebuilt here: a role and its state.
 */
package server;

import java.util.ArrayList;
import java.util.List;

/** A role (player character): its record (reply 11), position, items, money and tasks. */
class Role {
    static final int EQUIP_SLOTS = 9; // 武器 头盔 胸甲 护臂 护胫 靴子 耳饰 手环 护符

    final Account account;
    final int id;
    final String name; // the 6-char key, as the client sends and compares it
    final int gender; // 0 猛男, 1 靓女
    int level = 1, hp = 100, maxHp = 100, defense = 5;
    int exp, expNext = 100, totalExp;
    int copper = 1000, gold = 10, merit;
    int bagSize = 15, bankSize = 15;
    /** The day (epoch day) the daily prize (74) was last taken. */
    long prizeDay = -1;
    int mail;
    String guild = "";
    int map, room, x, y;
    /** In a city room (listed in its roster) rather than logging in, in battle or offline. */
    boolean inCity;
    /** Guild rank (0 none, 1 applying, 2 member, 3 officer, 4 leader) and points; team (TeamHandler, GuildHandler). */
    int guildRank, guildPoints;
    Role guildInviter, teamInviter;
    TeamHandler.Team team;
    /** Ranking measures (RankHandler): players killed and deaths in duels, fastest duel won (s), monsters killed, deaths in battle, gold spent, titles, achievements. */
    int pkKills, pkDeaths, pkFastest, kills, deaths, spent, titles, achievements;
    /** The duel fought (PkHandler); tasks handed in and the achievements announced, a bit per id (AchievementHandler). */
    PkHandler.Duel duel;
    int handedIn, achieved;
    Session session;
    final Item[] equipped = new Item[EQUIP_SLOTS];
    final List<Item> bag = new ArrayList<Item>();
    final List<Item> bank = new ArrayList<Item>();
    /** Tasks taken: {task id, status}, status 2 = done. */
    final List<int[]> tasks = new ArrayList<int[]>();
    /** Tasks handed in; the battle room fought in (map 0 the task rooms), its monsters left by id, drops not yet picked up (TaskTable). */
    final List<Integer> tasksDone = new ArrayList<Integer>(), drops = new ArrayList<Integer>();
    int battleMap, battleRoom;
    final java.util.Map<Integer, Integer> monstersLeft = new java.util.HashMap<Integer, Integer>();
    /** Friends and blacklisted players (6-char keys) and the inbox (FriendHandler, MailHandler). */
    final List<String> friends = new ArrayList<String>(), blacklist = new ArrayList<String>();
    final List<Mail> inbox = new ArrayList<Mail>();

    Role(Account account, int id, String name, int gender) {
        this.account = account;
        this.id = id;
        this.name = name;
        this.gender = gender;
        map = World.START[0];
        room = World.START[1];
        x = World.START[2];
        y = World.START[3];
        for (int i = 0; i < EQUIP_SLOTS; i++) {
            equipped[i] = new Item(0, 0);
        }
        equipped[0] = new Item(ItemTable.STARTER_WEAPON, 1);
        equipped[2] = new Item(ItemTable.STARTER_ARMOUR, 1);
        bag.add(new Item(ItemTable.POTION, 5));
        bag.add(new Item(ItemTable.RETURN_SCROLL, 1));
        bag.add(new Item(ItemTable.GIFT, 1));
        if (ChatHandler.isGm(this)) { // the GM's role can reach the jobs gated by level, copper and gold
            TaskHandler.gainExp(this, 19000); // level 20 by the levelling rule
            copper = 100000;
            gold = 1000;
        }
    }

    /**
     * Reply 11: hp, maxHp, -, defense, level, exp, expNext, totalExp, purchase level, infamy,
     * bank size, bag size, gender, unread mail, map, room, x, y, copper, gold, officialRank,
     * merit, guild name, guild points (我的积分), guild rank, - (no buff groups).
     */
    String record() {
        Object[] f = {hp, maxHp, 0, defense, level, exp, expNext, totalExp, 0, 0, bankSize, bagSize,
            gender, mail, map, room, x, y, copper, gold, 0, merit, guild, guildPoints, guildRank, 0};
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < f.length; i++) {
            b.append(i == 0 ? "" : "|").append(f[i]);
        }
        return b.toString();
    }

    /** The weapon kind (1..3, the weapon's item class) that picks the body sprites. */
    int kind() {
        int cls = ItemTable.itemClass(equipped[0].type);
        return cls >= 1 && cls <= 3 ? cls : 1;
    }

    /** A room roster record: name|kind|x|y|gender|chest look|weapon look|moveSpeed|knockback|rage. */
    String rosterRecord() {
        return name + "|" + kind() + "|" + x + "|" + y + "|" + gender + "|"
            + ItemTable.look(equipped[2].type) + "|" + ItemTable.look(equipped[0].type) + "|0|0|0";
    }

    /** Item list 2 (bag) or 3 (bank); list 1 (the equipment) is the array equipped. */
    List<Item> list(int list) {
        return list == 3 ? bank : bag;
    }

    /**
     * Takes qty of the stack at pos of list 1, 2 or 3 (a whole equipped item leaves an empty
     * slot; a stack taken whole leaves the list). Returns what was taken, or null when the list
     * has no such stack or holds fewer.
     */
    Item take(int list, int pos, int qty) {
        Item item = list == 1 ? (pos >= 0 && pos < EQUIP_SLOTS ? equipped[pos] : null)
            : pos >= 0 && pos < list(list).size() ? list(list).get(pos) : null;
        if (item == null || item.type == 0 || qty <= 0 || qty > item.count) {
            return null;
        }
        Item part = new Item(item.type, qty);
        part.level = item.level;
        part.bind = item.bind;
        item.count -= qty;
        if (item.count == 0) {
            if (list == 1) {
                equipped[pos] = new Item(0, 0);
            } else {
                list(list).remove(pos);
            }
        }
        return part;
    }

    /** Puts a stack into the bag (2) or bank (3): onto a like stack up to 99, else a new entry while there is room. */
    boolean give(int list, Item item) {
        List<Item> items = list(list);
        if (ItemTable.itemClass(item.type) >= 12) {
            for (Item same : items) {
                if (same.type == item.type && same.level == item.level && same.bind == item.bind && same.count + item.count <= 99) {
                    same.count += item.count;
                    return true;
                }
            }
        }
        if (items.size() >= (list == 3 ? bankSize : bagSize)) {
            return false;
        }
        items.add(item);
        return true;
    }

    /** How many of an item type the bag holds. */
    int count(int type) {
        return count(bag, type);
    }

    /** How many of an item type a list holds. */
    static int count(List<Item> items, int type) {
        int n = 0;
        for (Item item : items) {
            n += item.type == type ? item.count : 0;
        }
        return n;
    }

    /** Item list 1 (equipped), 2 (bag) or 3 (bank) in the 9-char records of reply 321. */
    String itemList(int list) {
        StringBuilder b = new StringBuilder();
        if (list == 1) {
            for (Item item : equipped) {
                b.append(item.record());
            }
        } else {
            for (Item item : list == 2 ? bag : bank) {
                b.append(item.record());
            }
        }
        return b.toString();
    }
}
