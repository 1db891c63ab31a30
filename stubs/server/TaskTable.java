/*
 * A plain stand-in for the game's server, which is not rebuilt here: its tasks and monsters.
 */
package server;

/** Tasks the NPCs give and the monsters of the battle rooms (World.BATTLES). */
final class TaskTable {
    /** id, title, giver NPC, hand-in NPC, level, battle room, monster id, kills, copper, exp, item. */
    static final Object[][] TASKS = {
        {1, "清剿野狼", "npc101", "npc101", 1, 1, 1, 3, 200, 50, ItemTable.POTION},
        {2, "山贼头目", "npc105", "npc105", 3, 2, 2, 1, 500, 120, 1002},
    };

    /** id, name, level, hp, attack, defence. */
    static final Object[][] MONSTERS = {
        {1, "野狼", 1, 60, 8, 2},
        {2, "山贼", 3, 150, 15, 5},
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
}
