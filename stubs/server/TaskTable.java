/*
 * A plain stand-in for the game's server, which is not rebuilt here: its tasks and monsters.
 */
package server;

/**
 * Tasks the NPCs give, the monsters of the battle and route rooms (World.BATTLES, World.ROADS)
 * and where they stand. A role's task is Role.tasks {id, status, kills}: status 0 taken, 1
 * started (its battle runs), 2 done (the server counted its kills, 39; to be handed in); a task handed in
 * moves to Role.tasksDone and is not offered again.
 */
final class TaskTable {
    /**
     * id, title, giver NPC, hand-in NPC, level, battle room (map 0), monster id, kills, copper,
     * exp, reward item, its count, copper to start, description, the giver's words, the thanks.
     */
    static final Object[][] TASKS = {
        {1, "清剿野狼", "npc101", "npc101", 1, 1, 1, 3, 200, 50, ItemTable.POTION, 2, 50,
            "城外树林里的野狼常来偷吃牲口,去消灭3只野狼。", "城外的野狼越来越多了,%n,能帮我去树林里除掉3只吗?", "多谢%n,这些是给你的报酬。"},
        {2, "山贼头目", "npc105", "npc105", 1, 2, 2, 1, 500, 120, 1002, 1, 100,
            "山贼营地的头目常来骚扰百姓,去打败他。", "山贼头目就躲在营地里,%n,你敢去会会他吗?", "好身手!这把铁枪归你了。"},
    };

    /**
     * id, name, level, hp, attack, defence, type and difficulty (type x 10 + difficulty: the
     * client's kind of figure and its colour), AI switch {kind, value}, AI models 1 and 2 (17
     * numbers each, AiConfig), copper and exp a kill gives, the item it may drop, the drop chance %.
     */
    static final Object[][] MONSTERS = {
        {1, "野狼", 1, 40, 12, 6, "121", new int[]{1, 60}, "40;15;0;0;160;50;0;0;80;0;0;0;70;20;10;10;0",
            "50;15;0;0;200;80;0;0;90;0;0;0;90;30;20;20;0", 5, 10, ItemTable.POTION, 40},
        {2, "山贼", 3, 80, 20, 5, "211", new int[]{0, 0}, "50;20;80;20;200;60;0;0;80;0;0;60;80;30;20;20;0",
            "50;20;80;20;200;60;0;0;80;0;0;60;80;30;20;20;0", 20, 40, 1201, 50},
    };

    /** The monsters of a room: map, room, monster id, count (all of them stand there at once). */
    static final int[][] SPAWNS = {
        {0, 1, 1, 3},
        {0, 2, 2, 1}, {0, 2, 1, 2},
        {100, 11, 1, 2}, {100, 12, 1, 1}, {100, 12, 2, 1},
        {101, 11, 2, 2}, {101, 12, 2, 3},
    };

    static Object[] task(int id) {
        for (Object[] t : TASKS) {
            if ((Integer) t[0] == id) {
                return t;
            }
        }
        return null;
    }

    static String title(int id) {
        Object[] t = task(id);
        return t == null ? "" : (String) t[1];
    }

    static Object[] monster(int id) {
        for (Object[] m : MONSTERS) {
            if ((Integer) m[0] == id) {
                return m;
            }
        }
        return null;
    }

    /** Reply 37, a monster type: id|name|type|level|hp|attack|defence|-|-|-|-|-|switch|value|AI 1|AI 2. */
    static String monsterRecord(int id) {
        Object[] m = monster(id);
        int[] ai = (int[]) m[7];
        return m[0] + "|" + m[1] + "|" + m[6] + "|" + m[2] + "|" + m[3] + "|" + m[4] + "|" + m[5] + "|0|0|0|0|0|"
            + ai[0] + "|" + ai[1] + "|" + m[8] + "|" + m[9];
    }

    /** The role's entry {id, status, kills} of a task it took, or null. */
    static int[] taken(Role role, int id) {
        for (int[] t : role.tasks) {
            if (t[0] == id) {
                return t;
            }
        }
        return null;
    }

    /** Whether the NPC offers the task to the role: its giver, the level reached, not taken nor handed in. */
    static boolean offers(Role role, Object[] t, String npc) {
        return t[2].equals(npc) && role.level >= (Integer) t[4] && taken(role, (Integer) t[0]) == null
            && !role.tasksDone.contains(t[0]);
    }

    /** The NPC's mark in the room's NPC list (24): 2 a done task is handed in here, 1 it has a task for the role, else 0. */
    static int npcFlag(Role role, String npc) {
        int flag = 0;
        for (Object[] t : TASKS) {
            int[] mine = taken(role, (Integer) t[0]);
            if (mine != null && mine[1] == 2 && t[3].equals(npc)) {
                return 2;
            }
            if (offers(role, t, npc)) {
                flag = 1;
            }
        }
        return flag;
    }
}
