/*
 * A plain stand-in for the game's server, which is not rebuilt here: mail.
 */
package server;

import java.util.List;

/**
 * The inbox by pages of 8 (371), reading (373), taking the copper and item with the COD fee paid
 * (374, the fee goes to the sender in a mail from 管理员), sending (377: 10 copper postage plus
 * the copper sent; the new-mail notice 372 reaches the recipient), returning a mail to its sender
 * (378) and deleting (379). Replies put a status char first ('1' ok, '0' + reason).
 */
final class MailHandler implements Handler {
    static final int PAGE = 8, POSTAGE = 10;
    private int nextId = 1;

    public int[] types() {
        return new int[]{371, 373, 374, 377, 378, 379};
    }

    public void handle(Session s, int type, String body) {
        Role role = s.role;
        String[] f = body.split("\\|", -1);
        Mail mail = type == 371 || type == 377 ? null : find(role, CityHandler.num(f, 0));
        switch (type) {
            case 371: { // page: total|sender|id|...
                int page = CityHandler.num(f, 0);
                StringBuilder b = new StringBuilder().append(role.inbox.size());
                for (int i = page * PAGE; i < role.inbox.size() && i < (page + 1) * PAGE; i++) {
                    Mail m = role.inbox.get(role.inbox.size() - 1 - i); // newest first
                    b.append('|').append(m.from).append('|').append(m.id);
                }
                s.reply(371, b.toString());
                return;
            }
            case 373: // mail id
                if (mail != null && !mail.read) {
                    mail.read = true;
                    role.mail--;
                }
                s.reply(373, mail == null ? "" : mail.detail());
                return;
            case 374: // mail id: take the copper and item, paying the fee
                if (mail == null) {
                    s.reply(374, "03");
                } else if (role.copper < mail.fee) {
                    s.reply(374, "02");
                } else if (mail.item != null && !role.give(2, mail.item)) {
                    s.reply(374, "01");
                } else {
                    role.copper += mail.copper - mail.fee;
                    if (mail.fee > 0) {
                        Role sender = s.server.accounts.findRole(mail.from);
                        if (sender != null) {
                            deliver(s.server, sender, new Mail(nextId++, Mail.SYSTEM_SENDER, 0,
                                trim(role.name) + "付费取信,付给你" + mail.fee + "铜币", mail.fee, 0, null));
                        }
                    }
                    mail.copper = 0;
                    mail.fee = 0;
                    mail.item = null;
                    s.reply(374, "1");
                }
                return;
            case 377: { // list(0 none, 1 bag, 2 bank)|name6|text|copper|fee|position|quantity
                Role to = s.server.accounts.findRole(f.length > 1 ? f[1] : "");
                int copper = Math.max(0, CityHandler.num(f, 3)), qty = CityHandler.num(f, 6);
                List<Item> list = CityHandler.num(f, 0) == 1 ? role.bag : CityHandler.num(f, 0) == 2 ? role.bank : null;
                int pos = CityHandler.num(f, 5);
                Item from = list != null && pos >= 0 && pos < list.size() ? list.get(pos) : null;
                if (to == null) {
                    s.reply(377, "02");
                } else if (role.copper < copper + POSTAGE) {
                    s.reply(377, "01");
                } else if (list != null && (from == null || qty < 1 || qty > from.count)) {
                    s.reply(377, "03");
                } else {
                    role.copper -= copper + POSTAGE;
                    Item sent = null;
                    if (from != null) {
                        sent = new Item(from.type, qty);
                        sent.level = from.level;
                        sent.bind = from.bind;
                        from.count -= qty;
                        if (from.count == 0) {
                            list.remove(pos);
                        }
                    }
                    deliver(s.server, to, new Mail(nextId++, role.name, role.level, f[2], copper,
                        Math.max(0, CityHandler.num(f, 4)), sent));
                    s.reply(377, "1");
                }
                return;
            }
            case 378: { // mail id: back to its sender with what it still holds
                Role sender = mail == null ? null : s.server.accounts.findRole(mail.from);
                if (sender != null) {
                    role.inbox.remove(mail);
                    role.mail -= mail.read ? 0 : 1;
                    deliver(s.server, sender, new Mail(nextId++, role.name, role.level, "退信:" + mail.text,
                        mail.copper, 0, mail.item));
                }
                s.reply(378, sender != null ? "1" : "0");
                return;
            }
            case 379: // mail id
                if (mail != null) {
                    role.inbox.remove(mail);
                    role.mail -= mail.read ? 0 : 1;
                }
                s.reply(379, mail != null ? "1" : "0");
                return;
            default:
        }
    }

    private static Mail find(Role role, int id) {
        for (Mail m : role.inbox) {
            if (m.id == id) {
                return m;
            }
        }
        return null;
    }

    /** Puts the mail in the inbox and tells the recipient, if online, who it is from (372). */
    static void deliver(GameServer server, Role to, Mail mail) {
        to.inbox.add(mail);
        to.mail++;
        if (to.session != null) {
            to.session.reply(372, mail.from);
        }
    }

    private static String trim(String name) {
        int cut = name.indexOf('_');
        return cut < 0 ? name : name.substring(0, cut);
    }
}
