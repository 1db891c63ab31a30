/*
 * A plain stand-in for the game's server, which is not rebuilt here: bag, bank and equipment.
 */
package server;

import java.util.List;
import java.util.Random;

/**
 * The item requests of the bag screen and its neighbours: use (58), drop (322), bag and bank
 * moves (323/324), equip (325, 328 replacing), swaps (326/327), dismantle (103), prizes (75),
 * enhance (102), another player's equipment (145; FriendHandler answers 144) and the gold shop's lists (73;
 * its purchases come through the shop's 51, see buyGold). Positions are the client's: list 1
 * equipped slot, 2 bag or 3 bank index; a reply puts '1' first on success, '0' and a reason
 * digit on failure.
 */
final class ItemHandler implements Handler {
    private final Random random = new Random();

    public int[] types() {
        return new int[]{58, 73, 75, 102, 103, 145, 322, 323, 324, 325, 326, 327, 328};
    }

    public void handle(Session s, int type, String body) {
        Role role = s.role;
        body = body.trim();
        switch (type) {
            case 58: // item type: one of them used from the bag
                if (PkHandler.potion(s, body)) { // 药 in a duel
                    return;
                }
                s.reply(58, use(role, num(body, 0, body.length())) ? "1" : "0");
                return;
            case 322: { // list, pos (2), qty (2): drop
                s.reply(322, role.take(num(body, 0, 1), num(body, 1, 3), num(body, 3, 5)) != null ? "1" : "00");
                return;
            }
            case 323: // to the bank from the equipment or the bag
            case 324: { // to the bag from the equipment or the bank
                int list = num(body, 0, 1), pos = num(body, 1, 3);
                Item item = role.take(list, pos, num(body, 3, 5));
                if (item != null && !role.give(type == 323 ? 3 : 2, item)) {
                    restore(role, list, pos, item);
                    item = null;
                }
                s.reply(type, item != null ? "1" : "00");
                return;
            }
            case 325: // list, pos (2), "01": into an empty slot
            case 328: // list, pos (2): in place of the worn one
                s.reply(type, equip(role, num(body, 0, 1), num(body, 1, 3)));
                return;
            case 326: // bag item, bank position: they change places
            case 327: { // bank item, bag position
                int list = num(body, 0, 1), pos = num(body, 1, 3), target = num(body, 3, 5);
                List<Item> from = role.list(list), to = role.list(list == 2 ? 3 : 2);
                if (list < 2 || pos >= from.size() || target >= to.size()) {
                    s.reply(type, "00");
                    return;
                }
                from.set(pos, to.set(target, from.get(pos)));
                s.reply(type, "1");
                return;
            }
            case 103: // bag position: dismantle into enhancement stones
                s.reply(103, dismantle(role, num(body, 0, body.length())));
                return;
            case 75: // item type: a prize item opened
                s.reply(75, prize(role, num(body, 0, body.length())));
                return;
            case 102: // list, pos (2), target level
                s.reply(102, enhance(role, num(body, 0, 1), num(body, 1, 3), num(body, 3, body.length())));
                return;
            case 145: { // name6: the equipment, id|colour|name|icon per slot
                Role other = s.server.accounts.findRole(body);
                StringBuilder b = new StringBuilder();
                for (int i = 0; i < Role.EQUIP_SLOTS; i++) {
                    int id = other == null ? 0 : other.equipped[i].type;
                    b.append(i == 0 ? "" : "|").append(id).append('|').append(ItemTable.colour(id)).append('|')
                        .append(ItemTable.name(id)).append('|').append(ItemTable.icon(id));
                }
                s.reply(145, b.toString());
                return;
            }
            case 73: { // gold shop tab 25/27/26: key|name|copper|gold|-|colour|icon|stock rows
                s.goldShop = true;
                StringBuilder b = new StringBuilder();
                for (int[] tab : ItemTable.GOLD_SHOP) {
                    for (int i = 1; tab[0] == num(body, 0, body.length()) && i < tab.length; i++) {
                        int id = tab[i];
                        b.append(b.length() == 0 ? "" : "|").append(id).append('|').append(ItemTable.name(id)).append('|')
                            .append(ItemTable.copperPrice(id)).append('|').append(ItemTable.goldPrice(id)).append("|0|")
                            .append(ItemTable.colour(id)).append('|').append(ItemTable.icon(id)).append("|999");
                    }
                }
                s.reply(73, b.toString());
                return;
            }
            default:
        }
    }

    /**
     * A gold shop purchase, "id|qty" (the shop's 51 handler calls this while Session.goldShop is
     * set): gold falls by the gold price times qty and the items go into the bag.
     */
    static void buyGold(Session s, String body) {
        Role role = s.role;
        String[] f = body.trim().split("\\|");
        int id = CityHandler.num(f, 0), qty = Math.max(1, CityHandler.num(f, 1));
        int cost = ItemTable.goldPrice(id) * qty;
        if (cost <= 0 || role.gold < cost) {
            s.reply(51, "03");
            return;
        }
        if (!fits(role, id, qty)) {
            s.reply(51, "01");
            return;
        }
        giveNew(role, id, qty);
        role.gold -= cost;
        role.spent += cost;
        s.reply(51, "1" + role.copper + "|" + role.gold + "|999|" + ItemTable.goldPrice(id));
    }

    /** Whether the bag takes qty of an item type (stacks of usable items and materials grow up to 99). */
    static boolean fits(Role role, int id, int qty) {
        if (ItemTable.itemClass(id) >= 12) {
            for (Item same : role.bag) {
                if (same.type == id && same.level == 0 && same.bind == 0 && same.count + qty <= 99) {
                    return true;
                }
            }
            return role.bag.size() < role.bagSize;
        }
        return role.bag.size() + qty <= role.bagSize;
    }

    /** New items into the bag: one stack of a usable item or material, one entry per equipment piece. */
    static void giveNew(Role role, int id, int qty) {
        if (ItemTable.itemClass(id) >= 12) {
            role.give(2, new Item(id, qty));
        } else {
            for (int i = 0; i < qty; i++) {
                role.give(2, new Item(id, 1));
            }
        }
    }

    /** Puts back what take() took when it found no place. */
    private static void restore(Role role, int list, int pos, Item item) {
        if (list == 1) {
            role.equipped[pos] = item;
            return;
        }
        List<Item> items = role.list(list);
        if (pos < items.size() && items.get(pos).type == item.type && items.get(pos).level == item.level) {
            items.get(pos).count += item.count;
        } else {
            items.add(Math.min(pos, items.size()), item);
        }
    }

    /** Uses one of an item type from the bag; potions heal (buff 1 a percentage, 2 points). */
    private static boolean use(Role role, int id) {
        for (int i = 0; i < role.bag.size(); i++) {
            if (role.bag.get(i).type == id) {
                role.take(2, i, 1);
                int buff = ItemTable.stat(id, 0), amount = ItemTable.stat(id, 1);
                if (ItemTable.itemClass(id) == 12 && (buff == 1 || buff == 2)) {
                    role.hp = Math.min(role.maxHp, role.hp + (buff == 1 ? role.maxHp * amount / 100 : amount));
                }
                return true;
            }
        }
        return false;
    }

    /** Wears the bag (2) or bank (3) item at pos; what was worn there takes its place in that list. */
    private static String equip(Role role, int list, int pos) {
        List<Item> items = role.list(list);
        Item item = list >= 2 && pos < items.size() ? items.get(pos) : null;
        int slot = item == null ? -1 : ItemTable.slot(item.type);
        if (slot < 0) {
            return "00";
        }
        if (role.level < ItemTable.levelNeeded(item.type)) {
            return "01";
        }
        int cls = ItemTable.itemClass(item.type);
        if (cls == 2 && role.gender == 1 || cls == 3 && role.gender == 0) {
            return "00";
        }
        items.remove(pos);
        Item old = role.equipped[slot];
        role.equipped[slot] = item;
        if (old.type != 0) {
            items.add(pos, old);
        }
        return "1";
    }

    /** Breaks bag equipment into 1 + its level enhancement stones: "1|" + stone fields 1-10 + "|" + count. */
    private static String dismantle(Role role, int pos) {
        Item item = pos < role.bag.size() ? role.bag.get(pos) : null;
        if (item == null || ItemTable.slot(item.type) < 0) {
            return "00";
        }
        if (role.level < ItemTable.levelNeeded(item.type)) {
            return "01";
        }
        int count = 1 + item.level;
        role.bag.remove(pos);
        if (!fits(role, ItemTable.STONE, count)) {
            role.bag.add(pos, item);
            return "02";
        }
        giveNew(role, ItemTable.STONE, count);
        String[] f = ItemTable.record(ItemTable.STONE).split("\\|");
        StringBuilder b = new StringBuilder("1");
        for (int i = 1; i <= 10; i++) {
            b.append('|').append(f[i]);
        }
        return b.append('|').append(count).toString();
    }

    /** Opens a prize item: "1" + id|name|colour|icon|count per item inside, or "0|3" with no room. */
    private static String prize(Role role, int id) {
        for (int[] p : ItemTable.PRIZES) {
            for (int i = 0; p[0] == id && i < role.bag.size(); i++) {
                if (role.bag.get(i).type != id) {
                    continue;
                }
                Item gift = role.take(2, i, 1);
                StringBuilder b = new StringBuilder("1");
                for (int k = 1; k < p.length; k += 2) {
                    if (!fits(role, p[k], p[k + 1])) {
                        restore(role, 2, i, gift);
                        return "0|3";
                    }
                }
                for (int k = 1; k < p.length; k += 2) {
                    giveNew(role, p[k], p[k + 1]);
                    b.append('|').append(p[k]).append('|').append(ItemTable.name(p[k])).append('|')
                        .append(ItemTable.colour(p[k])).append('|').append(ItemTable.icon(p[k])).append('|').append(p[k + 1]);
                }
                return b.toString();
            }
        }
        return "0|0";
    }

    /**
     * Raises the item at list/pos to the target level with the recipe group of its level: copper
     * = the materials' icon ids plus 500 x target^2 (what the client shows and takes on success);
     * from +3 half the attempts fail and cost only the materials.
     */
    private String enhance(Role role, int list, int pos, int target) {
        List<Item> items = list == 1 ? null : role.list(list);
        Item item = list == 1 ? (pos < Role.EQUIP_SLOTS ? role.equipped[pos] : null) : pos < items.size() ? items.get(pos) : null;
        int[] recipe = item == null || item.type == 0 || target != item.level + 1 ? null : ItemTable.recipe(item.type, item.level);
        if (recipe == null) {
            return "01";
        }
        int cost = 500 * target * target;
        for (int i = 1; i < recipe.length; i += 2) {
            if (role.count(recipe[i]) + Role.count(role.bank, recipe[i]) < recipe[i + 1]) {
                return "01";
            }
            cost += ItemTable.icon(recipe[i]);
        }
        if (role.copper < cost) {
            return "02";
        }
        for (int i = 1; i < recipe.length; i += 2) {
            int left = recipe[i + 1];
            for (int list2 = 2; list2 <= 3; list2++) {
                List<Item> from = role.list(list2);
                for (int k = from.size() - 1; k >= 0 && left > 0; k--) {
                    if (from.get(k).type == recipe[i]) {
                        int n = Math.min(left, from.get(k).count);
                        role.take(list2, k, n);
                        left -= n;
                    }
                }
            }
        }
        if (target >= 3 && random.nextBoolean()) {
            return "03";
        }
        role.copper -= cost;
        item.level = target;
        return "1";
    }

    /** The number in body[from, to), 0 when absent or not a number. */
    static int num(String body, int from, int to) {
        try {
            return Integer.parseInt(body.substring(Math.min(from, body.length()), Math.min(to, body.length())));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
