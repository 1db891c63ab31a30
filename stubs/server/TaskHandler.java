/*
 * A plain stand-in for the game's server, which is not rebuilt here: tasks.
 */
package server;

/**
 * Tasks (TaskTable): the NPC's list (28; team tasks 381 none), a task's detail (342) and dialog
 * (27), accepting (349), starting it for its copper (350) and the start chain (344 objective, 345,
 * 346, 32 battle room, 353 its events), the battle's end (351), handing in (30) and abandoning
 * (352); the level reached (52 stats, 63 hp) and a death's penalty (71).
 */
final class TaskHandler implements Handler {
    static final int MAX_TASKS = 5;

    public int[] types() {
        return new int[]{27, 28, 30, 32, 52, 63, 71, 342, 344, 345, 346, 349, 350, 351, 352, 353, 381};
    }

    public void handle(Session s, int type, String body) {
        Role role = s.role;
        if (roleOnly(s, type, body)) {
            return;
        }
        String[] f = body.trim().split("\\|");
        int id = CityHandler.num(f, type == 27 ? 2 : type == 32 ? 1 : 0); // 27 1|1|id|, 32 2|id, else id first
        Object[] t = TaskTable.task(id);
        int[] mine = TaskTable.taken(role, id);
        switch (type) {
            case 28: { // 1|npcId: id|title pairs
                StringBuilder b = new StringBuilder();
                for (Object[] task : TaskTable.TASKS) {
                    if (TaskTable.offers(role, task, f.length > 1 ? f[1] : "")) {
                        b.append(b.length() == 0 ? "" : "|").append(task[0]).append('|').append(task[1]);
                    }
                }
                s.reply(28, b.toString());
                return;
            }
            case 381: // npcId: no team tasks here
                s.reply(381, "");
                return;
            default:
        }
        if (t == null) {
            s.reply(type, type == 350 ? "0|0" : type == 30 ? "00" : "0"); // no such task
            return;
        }
        switch (type) {
            case 27: { // 1|1|id| the giver's words, 2|1|id| the thanks: portrait|speaker|text triples
                World.Npc npc = World.npc((String) t[f[0].equals("2") ? 3 : 2]);
                s.reply(27, "5|" + (npc == null ? "" : npc.name) + "|" + t[f[0].equals("2") ? 15 : 14]);
                return;
            }
            case 349: // accept: 1, or 0 when the log is full (or the task is not offered)
                if (mine != null || role.tasksDone.contains(id) || role.tasks.size() >= MAX_TASKS) {
                    s.reply(349, "0");
                    return;
                }
                role.tasks.add(new int[]{id, 0, 0});
                s.reply(349, "1");
                return;
            case 350: // start: 1|copper left, or 0|2 too little copper, 0|3 level too low
                if (mine == null || mine[1] == 2) {
                    s.reply(350, "0|0");
                } else if (role.level < (Integer) t[4]) {
                    s.reply(350, "0|3");
                } else if (role.copper < (Integer) t[12]) {
                    s.reply(350, "0|2");
                } else {
                    role.copper -= (Integer) t[12];
                    mine[1] = 1;
                    mine[2] = 0;
                    s.reply(350, "1|" + role.copper);
                }
                return;
            case 344: // objective: 1 (kill)|monster|count|its name
                s.reply(344, "1|" + t[6] + "|" + t[7] + "|" + TaskTable.monster((Integer) t[6])[1]);
                return;
            case 345: // secondary objectives: none
            case 346:
                s.reply(type, "");
                return;
            case 32: // 2|id: the battle room
                s.reply(32, String.valueOf(t[5]));
                return;
            case 353: // the task's events: killing its monsters (trigger 8) completes it (effect 1)
                s.reply(353, "8|" + t[6] + ";" + t[7] + "|1|0");
                return;
            case 351: // id|kills|...: the battle's end; the reward to come: -|copper|exp|merit|level (the task is done when its kills were counted, 39)
                s.reply(351, "1|" + t[8] + "|" + t[9] + "|0|" + levelAfter(role, (Integer) t[9]));
                return;
            case 30: // hand in: 1|copper|exp|merit|level|exp2 then id|count|colour|icon|name; 00 not done, 01 bag full
                if (mine == null || mine[1] != 2) {
                    s.reply(30, "00");
                    return;
                }
                int item = (Integer) t[10], count = (Integer) t[11];
                if (!ItemHandler.fits(role, item, count)) {
                    s.reply(30, "01");
                    return;
                }
                ItemHandler.giveNew(role, item, count);
                role.tasks.remove(mine);
                role.tasksDone.add(id);
                role.copper += (Integer) t[8];
                gainExp(role, (Integer) t[9]);
                role.handedIn++;
                AchievementHandler.check(role);
                s.reply(30, "1|" + t[8] + "|" + t[9] + "|0|" + role.level + "|0|" + item + "|" + count + "|"
                    + ItemTable.colour(item) + "|" + ItemTable.icon(item) + "|" + ItemTable.name(item));
                return;
            case 352: // abandon
                if (mine != null) {
                    role.tasks.remove(mine);
                }
                s.reply(352, "1");
                return;
            case 342: { // info;rows;stages: title|level|-|description|cost ; npc|city|place|npcId ; copper|exp|merit|item rows
                World.Npc npc = World.npc((String) t[3]);
                int reward = (Integer) t[10];
                s.reply(342, t[1] + "|" + t[4] + "|0|" + t[13] + "|" + t[12] + ";" + (npc == null ? "" : npc.name) + "|"
                    + cityOf((String) t[3]) + "|城内|" + t[3] + ";" + t[8] + "|" + t[9] + "|0|" + reward + "|" + t[11] + "|"
                    + ItemTable.colour(reward) + "|" + ItemTable.icon(reward) + "|" + ItemTable.name(reward));
                return;
            }
            default:
        }
    }

    /** 52 level, 63 hp and 71 (death) need no task; they are answered before the task lookup. */
    static boolean roleOnly(Session s, int type, String body) {
        Role role = s.role;
        switch (type) {
            case 52: // the level the client reached: maxHp|-|defense|expNext|exp
                s.reply(52, role.maxHp + "|0|" + role.defense + "|" + role.expNext + "|" + role.exp);
                return true;
            case 63: // hp after a level-up (no reply)
                role.hp = Math.min(role.maxHp, CityHandler.num(new String[]{body.trim()}, 0));
                return true;
            case 71: // died in battle: a tenth of the copper and exp is lost; -|copper|exp
                role.copper -= role.copper / 10;
                role.exp -= role.exp / 10;
                role.deaths++;
                s.reply(71, "0|" + role.copper + "|" + role.exp);
                return true;
            default:
                return false;
        }
    }

    /** Adds exp, raising the level (more hp and defence) each time it reaches the next level's need. */
    static void gainExp(Role role, int exp) {
        role.exp += exp;
        role.totalExp += exp;
        while (role.exp >= role.expNext) {
            role.exp -= role.expNext;
            role.level++;
            role.expNext = role.level * 100;
            role.maxHp += 20;
            role.defense += 2;
            role.hp = role.maxHp;
        }
    }

    /** The level the role would have with exp more. */
    static int levelAfter(Role role, int exp) {
        int level = role.level, left = role.exp + exp, need = role.expNext;
        while (left >= need) {
            left -= need;
            level++;
            need = level * 100;
        }
        return level;
    }

    private static String cityOf(String npc) {
        for (World.Room r : World.CITIES) {
            for (World.Npc n : r.npcs) {
                if (n.id.equals(npc)) {
                    return r.name;
                }
            }
        }
        return "";
    }
}
