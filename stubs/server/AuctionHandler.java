/*
 * A plain stand-in for the game's server, which is not rebuilt here: the auction house.
 */
package server;

import java.util.ArrayList;
import java.util.List;

/**
 * The auction house 拍卖行 that every role shares: browse a category by page (231), buy (234),
 * the seller's own listings (235) and putting up an item (233). A listing's category is its
 * item's class (TradeScreen's category rows 1-13 are ItemTemplate.equipTypeNames). An expired
 * listing goes back into its seller's bank when there is room.
 */
final class AuctionHandler implements Handler {
    static final int PAGE = 6, OWN_PAGE = 8, MAX_OWN = 10;

    static final class Listing {
        final int id, price;
        final Role seller;
        final Item item;
        final long expires;

        Listing(int id, Role seller, Item item, int price, long expires) {
            this.id = id;
            this.seller = seller;
            this.item = item;
            this.price = price;
            this.expires = expires;
        }

        /** id|type|name|level|qty|price, the fields both list replies start with. */
        String head() {
            return id + "|" + item.type + "|" + ItemTable.name(item.type) + "|" + item.level + "|" + item.count + "|" + price;
        }

        long secondsLeft() {
            return Math.max(0, (expires - System.currentTimeMillis()) / 1000);
        }
    }

    private final List<Listing> listings = new ArrayList<Listing>();
    private int nextId = 1;

    public int[] types() {
        return new int[]{231, 233, 234, 235};
    }

    public void handle(Session s, int type, String body) {
        Role role = s.role;
        body = body.trim();
        expire();
        switch (type) {
            case 231: { // category (2 digits) + page: total|10 fields per listing, 6 a page
                List<Listing> found = new ArrayList<Listing>();
                for (Listing l : listings) {
                    if (ItemTable.itemClass(l.item.type) == ItemHandler.num(body, 0, 2)) {
                        found.add(l);
                    }
                }
                StringBuilder b = new StringBuilder().append(found.size());
                int page = ItemHandler.num(body, 2, body.length());
                for (int i = page * PAGE; i < found.size() && i < (page + 1) * PAGE; i++) {
                    Listing l = found.get(i);
                    b.append('|').append(l.head()).append('|').append(l.seller.name).append('|').append(l.secondsLeft())
                        .append('|').append(ItemTable.icon(l.item.type)).append('|').append(ItemTable.colour(l.item.type));
                }
                s.reply(231, b.toString());
                return;
            }
            case 235: { // page: total|9 fields per own listing, 8 a page
                List<Listing> own = new ArrayList<Listing>();
                for (Listing l : listings) {
                    if (l.seller == role) {
                        own.add(l);
                    }
                }
                StringBuilder b = new StringBuilder().append(own.size());
                int page = ItemHandler.num(body, 0, body.length());
                for (int i = page * OWN_PAGE; i < own.size() && i < (page + 1) * OWN_PAGE; i++) {
                    Listing l = own.get(i);
                    b.append('|').append(l.head()).append('|').append(l.secondsLeft()).append('|')
                        .append(ItemTable.icon(l.item.type)).append('|').append(ItemTable.colour(l.item.type));
                }
                s.reply(235, b.toString());
                return;
            }
            case 234: { // category|listing id: the item to the buyer's bag, the price to the seller
                String[] f = body.split("\\|");
                Listing l = find(CityHandler.num(f, 1));
                if (l == null) {
                    s.reply(234, "03"); // 物品已经被买走
                } else if (role.copper < l.price) {
                    s.reply(234, "01"); // 钱不足
                } else if (!ItemHandler.fits(role, l.item.type, l.item.count)) {
                    s.reply(234, "02"); // 包不够
                } else {
                    listings.remove(l);
                    role.copper -= l.price;
                    l.seller.copper += l.price;
                    role.give(2, l.item);
                    s.reply(234, "1");
                }
                return;
            }
            case 233: { // list|pos|qty|price|days: the fee price x days x 5 / 1000 is paid now
                String[] f = body.split("\\|");
                int price = Math.max(1, CityHandler.num(f, 3)), days = Math.max(1, CityHandler.num(f, 4));
                int fee = price * days * 5 / 1000, own = 0;
                for (Listing l : listings) {
                    own += l.seller == role ? 1 : 0;
                }
                Item item = own >= MAX_OWN || role.copper < fee ? null
                    : role.take(CityHandler.num(f, 0), CityHandler.num(f, 1), CityHandler.num(f, 2));
                if (item == null) {
                    s.reply(233, "0");
                    return;
                }
                role.copper -= fee;
                listings.add(new Listing(nextId++, role, item, price, System.currentTimeMillis() + days * 86400000L));
                s.reply(233, "1");
                return;
            }
            default:
        }
    }

    private Listing find(int id) {
        for (Listing l : listings) {
            if (l.id == id) {
                return l;
            }
        }
        return null;
    }

    private void expire() {
        for (Listing l : new ArrayList<Listing>(listings)) {
            if (l.secondsLeft() == 0 && l.seller.give(3, l.item)) {
                listings.remove(l);
            }
        }
    }
}
