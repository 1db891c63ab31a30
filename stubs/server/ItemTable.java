/*
 * A plain stand-in for the game's server, which is not rebuilt here: its item table.
 */
package server;

/**
 * Item records in the format of reply 329, which the client reads with pickPipeField (so the
 * record ends with '|'): 0|id|name|class|level needed|colour|bind|look|0|description|icon|0|
 * then for equipment (classes 1-3 weapons, 4-11 armour and trinkets) the attack or defence, and
 * for usable items (class 12) buff type|amount|duration s|cooldown s. The icon (field 10) indexes
 * the client's icon sheet; the client also shows a tenth of it as the selling price.
 */
final class ItemTable {
    static final int STARTER_WEAPON = 1001, STARTER_ARMOUR = 1101, POTION = 34, RETURN_SCROLL = 31;
    static final int HORN = 29, REVIVE = 44;

    /** id, name, class, level needed, colour, look, icon, copper price, gold price, description, stats. */
    static final Object[][] ITEMS = {
        {1001, "木剑", 1, 1, 0, 0, 10, 100, 0, "新手用的木剑", "10"},
        {1002, "铁剑", 1, 5, 1, 0, 11, 800, 0, "精铁打造的长剑", "25"},
        {1003, "长枪", 2, 5, 1, 0, 12, 900, 0, "男性使用的长枪", "28"},
        {1004, "双剑", 3, 5, 1, 0, 13, 900, 0, "女性使用的双剑", "28"},
        {1101, "布衣", 5, 1, 0, 0, 20, 100, 0, "普通的布衣", "5"},
        {1102, "皮甲", 5, 5, 1, 0, 21, 600, 0, "结实的皮甲", "12"},
        {1201, "布帽", 4, 1, 0, 0, 22, 80, 0, "普通的布帽", "3"},
        {POTION, "金创药", 12, 1, 0, 0, 30, 20, 1, "恢复生命", "1|50|1|3"},
        {RETURN_SCROLL, "回城卷轴", 13, 1, 0, 0, 40, 50, 1, "回到城里", "0"},
        {HORN, "号角", 13, 1, 0, 0, 41, 100, 1, "世界聊天用", "0"},
        {REVIVE, "复活丹", 13, 1, 0, 0, 42, 200, 2, "死亡后原地复活", "0"},
    };

    static Object[] row(int id) {
        for (Object[] r : ITEMS) {
            if ((Integer) r[0] == id) {
                return r;
            }
        }
        return null;
    }

    /** The body of reply 329 for an item id; an unknown id still names itself in field 1. */
    static String record(int id) {
        Object[] r = row(id);
        if (r == null) {
            return "0|" + id + "|未知物品|0|0|0|0|0|0||0|0|0|";
        }
        return "0|" + id + "|" + r[1] + "|" + r[2] + "|" + r[3] + "|" + r[4] + "|0|" + r[5] + "|0|" + r[9]
            + "|" + r[6] + "|0|" + r[10] + "|";
    }

    static int itemClass(int id) {
        return field(id, 2);
    }

    static int look(int id) {
        return field(id, 5);
    }

    static int copperPrice(int id) {
        return field(id, 7);
    }

    static int goldPrice(int id) {
        return field(id, 8);
    }

    private static int field(int id, int index) {
        Object[] r = row(id);
        return r == null ? 0 : (Integer) r[index];
    }
}
