/*
 * A plain stand-in for the game's server, which is not rebuilt here: friends, blacklist, search.
 */
package server;

import java.util.ArrayList;
import java.util.List;

/**
 * The friend list and blacklist (311/315: 7-char records name6 + online 1/0; add 312/316 by name:
 * '1' + online, or '0' + 1 no such player, 2 already listed, 3 list full; remove 313/317), the
 * player search (141 all online players by pages of 8, 142 online players of at least a level
 * and of an official rank: total|name6|level|rank triples, '0' for none) and a player's info
 * (144: name6|level|max hp|guild|merit|rank, and for a player online also the looks
 * kind|gender|chest|weapon; an empty body for no such player).
 */
final class FriendHandler implements Handler {
    static final int MAX_FRIENDS = 30, MAX_BLACKLIST = 7, PAGE = 8;

    public int[] types() {
        return new int[]{141, 142, 144, 311, 312, 313, 315, 316, 317};
    }

    public void handle(Session s, int type, String body) {
        Role role = s.role;
        GameServer server = s.server;
        String name = body.trim();
        switch (type) {
            case 311:
            case 315: {
                StringBuilder b = new StringBuilder();
                for (String n : type == 311 ? role.friends : role.blacklist) {
                    b.append(n).append(server.online(n) != null ? '1' : '0');
                }
                s.reply(type, b.toString());
                return;
            }
            case 312:
            case 316: {
                List<String> list = type == 312 ? role.friends : role.blacklist;
                if (server.accounts.findRole(name) == null || name.equals(role.name)) {
                    s.reply(type, "01");
                } else if (list.contains(name)) {
                    s.reply(type, "02");
                } else if (list.size() >= (type == 312 ? MAX_FRIENDS : MAX_BLACKLIST)) {
                    s.reply(type, "03");
                } else {
                    list.add(name);
                    s.reply(type, "1" + (server.online(name) != null ? '1' : '0'));
                }
                return;
            }
            case 313:
            case 317:
                s.reply(type, (type == 313 ? role.friends : role.blacklist).remove(name) ? "1" : "0");
                return;
            case 141:
            case 142: {
                String[] f = body.split("\\|");
                List<Role> found = new ArrayList<Role>();
                for (Session o : server.sessions) {
                    if (o.role != null && (type == 141 || o.role.level >= CityHandler.num(f, 0)
                            && rank(o.role) == CityHandler.num(f, 1))) {
                        found.add(o.role);
                    }
                }
                int from = type == 141 ? CityHandler.num(f, 0) * PAGE : 0;
                StringBuilder b = new StringBuilder().append(found.size());
                for (int i = from; i < found.size() && i < from + PAGE; i++) {
                    Role r = found.get(i);
                    b.append('|').append(r.name).append('|').append(r.level).append('|').append(rank(r));
                }
                s.reply(type, from < found.size() ? b.toString() : "0");
                return;
            }
            case 144: {
                Role r = server.accounts.findRole(name);
                if (r == null) {
                    s.reply(144, "");
                    return;
                }
                String info = r.name + "|" + r.level + "|" + r.maxHp + "|" + r.guild + "|" + r.merit + "|" + rank(r);
                if (r.session != null) {
                    info += "|" + r.kind() + "|" + r.gender + "|" + ItemTable.look(r.equipped[2].type) + "|"
                        + ItemTable.look(r.equipped[0].type);
                }
                s.reply(144, info);
                return;
            }
            default:
        }
    }

    /** The official rank (index into the client's rank names 平民..大将军): one step per 100 merit. */
    static int rank(Role r) {
        return Math.min(21, r.merit / 100);
    }
}
