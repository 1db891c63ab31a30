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
    int mail;
    String guild = "";
    int map, room, x, y;
    /** In a city room (listed in its roster) rather than logging in, in battle or offline. */
    boolean inCity;
    Session session;
    final Item[] equipped = new Item[EQUIP_SLOTS];
    final List<Item> bag = new ArrayList<Item>();
    final List<Item> bank = new ArrayList<Item>();
    /** Tasks taken: {task id, status}, status 2 = done. */
    final List<int[]> tasks = new ArrayList<int[]>();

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
    }

    /**
     * Reply 11: hp, maxHp, -, defense, level, exp, expNext, totalExp, purchase level, infamy,
     * bank size, bag size, gender, unread mail, map, room, x, y, copper, gold, experience2,
     * merit, guild name, extra, -, - (no buff groups).
     */
    String record() {
        Object[] f = {hp, maxHp, 0, defense, level, exp, expNext, totalExp, 0, 0, bankSize, bagSize,
            gender, mail, map, room, x, y, copper, gold, 0, merit, guild, 0, 0, 0};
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
