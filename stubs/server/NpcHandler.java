/*
 * A plain stand-in for the game's server, which is not rebuilt here: the city NPCs' services.
 */
package server;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

/**
 * What the city NPC menus ask for: talk (25), the shop's list (31), buying (51, or the gold
 * shop's purchase while Session.goldShop is set), selling (253), the world map's open areas
 * (59), the routes out of a room (60), travel (72), healing (65), the daily prize (74), gold to
 * copper (254) and a bigger bag (331). A reply puts '1' first on success, '0' and a reason on
 * failure, as CityScene reads them.
 */
final class NpcHandler implements Handler {
    static final int TOLL = 50, HEAL_COOLDOWN_MS = 10000, REPLY_DELAY_MS = 300;
    /** Bag sizes and the gold each upgrade to them costs (CityScene.showBagUpgradePrompt). */
    static final int[][] BAG_UPGRADES = {{15, 20, 20}, {20, 25, 50}, {25, 30, 200}};
    /** The daily prize: item id and count pairs. */
    static final int[] DAILY_PRIZE = {ItemTable.POTION, 2, ItemTable.HORN, 1};

    /** What each shop has left of an item: "npcId|itemId" -> stock. */
    private final Map<String, Integer> stock = new HashMap<String, Integer>();

    public int[] types() {
        return new int[]{25, 31, 51, 59, 60, 65, 72, 74, 253, 254, 331};
    }

    public void handle(Session s, int type, String body) {
        Role role = s.role;
        String[] f = body.trim().split("\\|");
        switch (type) {
            case 25: { // 1|npcId
                World.Npc npc = World.npc(f.length > 1 ? f[1] : "");
                s.reply(25, npc == null ? "" : npc.talk);
                return;
            }
            case 31: { // npcId: key|name|copper|gold|guild points|colour|icon|stock rows
                s.goldShop = false;
                s.shop = body.trim();
                StringBuilder b = new StringBuilder();
                for (int id : World.goods(s.shop)) {
                    b.append(b.length() == 0 ? "" : "|").append(id).append('|').append(ItemTable.name(id)).append('|')
                        .append(ItemTable.copperPrice(id)).append("|0|0|").append(ItemTable.colour(id)).append('|')
                        .append(ItemTable.icon(id)).append('|').append(stock(s.shop, id));
                }
                s.reply(31, b.toString());
                return;
            }
            case 51: // id|qty
                if (s.goldShop) {
                    ItemHandler.buyGold(s, body);
                } else {
                    s.reply(51, buy(s, CityHandler.num(f, 0), Math.max(1, CityHandler.num(f, 1))));
                }
                return;
            case 253: { // list|pos|qty: sold for a tenth of the icon id each, as the sell list shows
                Item sold = role.take(CityHandler.num(f, 0), CityHandler.num(f, 1), CityHandler.num(f, 2));
                if (sold == null || sold.type >= ItemTable.GIFT && sold.type <= 5024) {
                    if (sold != null) {
                        role.give(CityHandler.num(f, 0), sold);
                    }
                    s.reply(253, "0");
                    return;
                }
                role.copper += ItemTable.icon(sold.type) / 10 * sold.count;
                s.reply(253, "1|" + role.copper);
                return;
            }
            case 59: { // the world map: -|area|room|toll for each city
                StringBuilder b = new StringBuilder();
                for (World.Room city : World.CITIES) {
                    b.append(b.length() == 0 ? "" : "|").append(city.map).append('|').append(city.map).append('|')
                        .append(city.no).append('|').append(city.map == role.map ? 0 : TOLL);
                }
                later(s, 59, b.toString());
                return;
            }
            case 60: // map|room|npcId or 0: the routes out, route map|city at the far end|route room|level
                later(s, 60, World.routes(CityHandler.num(f, 0)));
                return;
            case 72: { // area index: travel there, paying the toll
                World.Room city = World.city(CityHandler.num(f, 0), 1);
                if (city == null || role.level < city.level) {
                    s.reply(72, "0");
                    return;
                }
                int toll = city.map == role.map ? 0 : TOLL;
                if (role.copper < toll) {
                    s.reply(72, "2");
                    return;
                }
                CityHandler.leaveRoom(s.server, s);
                role.copper -= toll;
                role.map = city.map;
                role.room = city.no;
                s.reply(72, "1|" + role.copper);
                return;
            }
            case 65: { // heal: free below level 11, then 1 copper a missing hp
                long now = System.currentTimeMillis();
                int cost = role.level >= 11 ? role.maxHp - role.hp : 0;
                if (now - s.healedAt < HEAL_COOLDOWN_MS || role.copper < cost) {
                    s.reply(65, "01");
                    return;
                }
                s.healedAt = now;
                role.copper -= cost;
                role.hp = role.maxHp;
                s.reply(65, role.hp + "|" + role.copper);
                return;
            }
            case 74: { // the daily prize: 1|id|name|colour|icon|count..., or 0|1 taken today, 0|3 no room
                long today = LocalDate.now().toEpochDay();
                if (role.prizeDay == today) {
                    s.reply(74, "0|1");
                    return;
                }
                for (int i = 0; i < DAILY_PRIZE.length; i += 2) {
                    if (!ItemHandler.fits(role, DAILY_PRIZE[i], DAILY_PRIZE[i + 1])) {
                        s.reply(74, "0|3");
                        return;
                    }
                }
                role.prizeDay = today;
                StringBuilder b = new StringBuilder("1");
                for (int i = 0; i < DAILY_PRIZE.length; i += 2) {
                    int id = DAILY_PRIZE[i];
                    ItemHandler.giveNew(role, id, DAILY_PRIZE[i + 1]);
                    b.append('|').append(id).append('|').append(ItemTable.name(id)).append('|').append(ItemTable.colour(id))
                        .append('|').append(ItemTable.icon(id)).append('|').append(DAILY_PRIZE[i + 1]);
                }
                s.reply(74, b.toString());
                return;
            }
            case 254: { // N gold for N x 100 copper: 1|copper|gold, or 0
                int n = CityHandler.num(f, 0);
                if (n <= 0 || n > role.gold) {
                    s.reply(254, "0");
                    return;
                }
                role.gold -= n;
                role.copper += n * 100;
                s.reply(254, "1|" + role.copper + "|" + role.gold);
                return;
            }
            case 331: { // the next bag size for gold: 1|size, 0|0 too little gold, 0|1 already the largest
                for (int[] step : BAG_UPGRADES) {
                    if (step[0] == role.bagSize) {
                        if (role.gold < step[2]) {
                            s.reply(331, "0|0");
                            return;
                        }
                        role.gold -= step[2];
                        role.spent += step[2];
                        role.bagSize = step[1];
                        s.reply(331, "1|" + role.bagSize);
                        return;
                    }
                }
                s.reply(331, "0|1");
                return;
            }
            default:
        }
    }

    /**
     * A copper shop purchase from the shop last opened: "1" + copper|gold|stock|price, or "0" and
     * 1 (no room in the bag), 2 (too little copper) when refused.
     */
    private String buy(Session s, int id, int qty) {
        Role role = s.role;
        int cost = ItemTable.copperPrice(id) * qty;
        boolean sold = false;
        for (int goods : World.goods(s.shop)) {
            sold |= goods == id;
        }
        if (!sold || stock(s.shop, id) < qty) {
            return "00";
        }
        if (role.copper < cost) {
            return "02";
        }
        if (!ItemHandler.fits(role, id, qty)) {
            return "01";
        }
        ItemHandler.giveNew(role, id, qty);
        role.copper -= cost;
        stock.put(s.shop + "|" + id, stock(s.shop, id) - qty);
        return "1" + role.copper + "|" + role.gold + "|" + stock(s.shop, id) + "|" + ItemTable.copperPrice(id);
    }

    /**
     * Answers a moment later, as over a real network: the client builds the world map on the
     * frame after it asks for these lists (CityScene.enterCityMap), and drops a list that comes
     * before that.
     */
    private static void later(final Session s, final int type, final String body) {
        Thread thread = new Thread(() -> {
            try {
                Thread.sleep(REPLY_DELAY_MS);
            } catch (InterruptedException e) {
                // answer at once
            }
            s.reply(type, body);
        });
        thread.setDaemon(true);
        thread.start();
    }

    private int stock(String shop, int id) {
        Integer left = stock.get(shop + "|" + id);
        return left == null ? 99 : left;
    }
}
