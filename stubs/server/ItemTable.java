/*
 * A plain stand-in for the game's server, which is not rebuilt here: its item table.
 */
package server;

/**
 * Item records in the format of reply 329, which the client reads with pickPipeField (so the
 * record ends with '|'): 0|id|name|class|level needed|colour|bind|look|0|description|icon|0|
 * then the stats: for equipment (classes 1-3 weapons, 4-8 armour) the attack or defence and one
 * "(bonus|effect|value|chance|mode|material|amount...)" group per enhancement level (the client
 * adds the bonus of the first `level` groups and asks for the group's materials), for trinkets
 * (9-11) effect id|value pairs, for usable items (class 12) buff type|amount|duration s|cooldown
 * s. The client shows the look (0-4) as the row colour and offers 分解 for looks above 1. The
 * icon (field 10) indexes the client's icon sheet; the client also shows a tenth of it as the
 * selling price, so the server pays that.
 */
final class ItemTable {
    static final int STARTER_WEAPON = 1001, STARTER_ARMOUR = 1101, POTION = 34, RETURN_SCROLL = 31;
    static final int HORN = 29, REVIVE = 44, STONE = 2001, GIFT = 5004;

    /** Gold shop tabs (ShopScreen.stateIds, request 73): 25 药水, 27 护符, 26 其它. */
    static final int[][] GOLD_SHOP = {{25, POTION, 36, 60}, {27, 1301}, {26, RETURN_SCROLL, HORN, STONE}};

    /** What a prize item (5004-5024, 领取奖品) holds: prize id, then item id and count pairs. */
    static final int[][] PRIZES = {{GIFT, POTION, 5, STONE, 3}};

    /** id, name, class, level needed, colour, look, icon, copper price, gold price, description, stats. */
    static final Object[][] ITEMS = {
        {1001, "木枪", 1, 1, 0, 0, 10, 100, 0, "新手用的木枪", "10|(2|0|0|0|0|2001|1)|(4|0|0|0|0|2001|2)"},
        {1002, "铁枪", 1, 1, 1, 0, 11, 800, 0, "精铁打造的长枪",
            "25|(5|0|0|0|0|2001|1)|(8|0|0|0|0|2001|2)|(12|0|0|0|0|2001|3)|(16|0|0|0|0|2001|4)"},
        {1003, "铁锤", 2, 1, 1, 0, 12, 900, 0, "男性使用的铁锤", "28|(5|0|0|0|0|2001|1)"},
        {1004, "双剑", 3, 1, 1, 0, 13, 900, 0, "女性使用的双剑", "28|(5|0|0|0|0|2001|1)"},
        {1005, "霸王枪", 1, 20, 2, 0, 14, 5000, 0, "二十级才能使用的长枪", "60|(10|0|0|0|0|2001|2)"},
        {1101, "布衣", 5, 1, 0, 0, 20, 100, 0, "普通的布衣", "5|(1|0|0|0|0|2001|1)"},
        {1102, "皮甲", 5, 1, 1, 0, 21, 600, 0, "结实的皮甲", "12|(3|0|0|0|0|2001|1)|(5|0|0|0|0|2001|2)"},
        {1201, "铜盔", 4, 1, 2, 2, 22, 300, 0, "可以分解出强化石", "6|(2|0|0|0|0|2001|1)"},
        {1301, "平安符", 11, 1, 1, 0, 23, 500, 5, "增加一成经验", "13|10"},
        {POTION, "肉包", 12, 1, 0, 0, 30, 20, 1, "恢复一半生命", "1|50|1|3"},
        {36, "血瓶", 12, 1, 0, 0, 31, 50, 2, "恢复100点生命", "2|100|1|3"},
        {60, "力量药", 12, 1, 1, 0, 32, 200, 3, "一分钟内攻击增加两成", "7|20|60|0"},
        {RETURN_SCROLL, "回城卷轴", 12, 1, 0, 0, 40, 50, 1, "回到城里", "0"},
        {HORN, "号角", 13, 1, 0, 0, 41, 100, 1, "世界聊天用", "0"},
        {REVIVE, "回天丹", 13, 1, 0, 0, 42, 200, 2, "死亡后原地复活", "0|0|0|0"},
        {STONE, "强化石", 13, 1, 0, 0, 43, 100, 1, "强化装备的材料", "0"},
        {GIFT, "新手礼包", 13, 1, 1, 0, 44, 0, 0, "领取后得到肉包和强化石", "0"},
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

    static String name(int id) {
        Object[] r = row(id);
        return r == null ? "" : (String) r[1];
    }

    static int itemClass(int id) {
        return field(id, 2);
    }

    static int levelNeeded(int id) {
        return field(id, 3);
    }

    static int colour(int id) {
        return field(id, 4);
    }

    static int look(int id) {
        return field(id, 5);
    }

    static int icon(int id) {
        return field(id, 6);
    }

    static int copperPrice(int id) {
        return field(id, 7);
    }

    static int goldPrice(int id) {
        return field(id, 8);
    }

    /** The equipment slot (0 weapon .. 8 护符) of classes 1-11, or -1. */
    static int slot(int id) {
        int cls = itemClass(id);
        return cls >= 1 && cls <= 3 ? 0 : cls >= 4 && cls <= 11 ? cls - 3 : -1;
    }

    /** The stats after field 12 split into '|' fields, for the buff of a usable item. */
    static int stat(int id, int index) {
        Object[] r = row(id);
        String[] f = r == null ? new String[0] : ((String) r[10]).split("\\|");
        return index < f.length ? CityHandler.num(f, index) : 0;
    }

    /**
     * Enhancement group n (0-based) of an item: {bonus, material, amount, material, amount, ...},
     * or null when the item has no such level.
     */
    static int[] recipe(int id, int n) {
        Object[] r = row(id);
        String[] groups = r == null ? new String[0] : ((String) r[10]).split("\\(");
        if (n + 1 >= groups.length) {
            return null;
        }
        String[] f = groups[n + 1].substring(0, groups[n + 1].indexOf(')')).split("\\|");
        int[] out = new int[1 + f.length - 5];
        out[0] = CityHandler.num(f, 0);
        for (int i = 5; i < f.length; i++) {
            out[i - 4] = CityHandler.num(f, i);
        }
        return out;
    }

    private static int field(int id, int index) {
        Object[] r = row(id);
        return r == null ? 0 : (Integer) r[index];
    }
}
