/*
 * A plain stand-in for the game's server, which is not rebuilt here: chat and GM help.
 */
package server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Chat: 301 world (takes one 号角 from the bag), 302 local (the city room), 303 guild, 304 team
 * reach their players, the sender included, as frames whose header is the sender's name; 305
 * private (name6 + text) reaches the named player as name of sender + '2' + text, and the sender
 * gets '1' sent, "01" not online or "02" on the other's blacklist. GM help: a role of the account
 * "gm" is a GM. A request (76) from a player, or from a GM taking the oldest waiting request,
 * pairs a player with a GM online: both get 114 naming the other (from char 8), their 307 (name6
 * + text) reach each other ('1' echo to the sender, '2' + text to the other), and 116 ends the
 * session when either leaves.
 */
final class ChatHandler implements Handler {
    static final String GM_ACCOUNT = "gm____";
    private final List<Session> waiting = new ArrayList<Session>();
    private final Map<Session, Session> gmPairs = new HashMap<Session, Session>();

    public int[] types() {
        return new int[]{76, 301, 302, 303, 304, 305, 307};
    }

    public void handle(Session s, int type, String body) {
        Role role = s.role;
        GameServer server = s.server;
        List<Session> to = new ArrayList<Session>();
        switch (type) {
            case 301:
                if (!takeHorn(role)) {
                    return;
                }
                for (Session o : server.sessions) {
                    if (o.role != null) {
                        to.add(o);
                    }
                }
                break;
            case 302:
                to.addAll(role.inCity ? server.inRoom(role.map, role.room) : java.util.Collections.singletonList(s));
                break;
            case 303:
                for (Session o : server.sessions) {
                    if (o.role != null && !role.guild.isEmpty() && o.role.guild.equals(role.guild)) {
                        to.add(o);
                    }
                }
                break;
            case 304:
                for (Session o : server.sessions) {
                    if (o.role != null && (o == s || role.team != null && o.role.team == role.team)) {
                        to.add(o);
                    }
                }
                break;
            case 305:
            case 307: {
                Session target = server.online(body.substring(0, Math.min(6, body.length())));
                String text = body.length() > 6 ? body.substring(6) : "";
                if (type == 307 && (target == null || gmPairs.get(s) != target)) {
                    return; // no GM session with that player
                }
                if (target == null) {
                    s.reply(305, "01");
                } else if (target.role.blacklist.contains(role.name)) {
                    s.reply(305, "02");
                } else {
                    target.send(type, role.name, "2" + text);
                    s.reply(type, "1");
                }
                return;
            }
            case 76:
                s.reply(76, "");
                requestGm(s);
                return;
            default:
                return;
        }
        for (Session o : to) {
            o.send(type, role.name, body);
        }
    }

    /** Spends one 号角 from the bag (the client checks for it before it sends). */
    private static boolean takeHorn(Role role) {
        for (Item item : role.bag) {
            if (item.type == ItemTable.HORN && item.count > 0) {
                if (--item.count == 0) {
                    role.bag.remove(item);
                }
                return true;
            }
        }
        return false;
    }

    static boolean isGm(Role role) {
        return role != null && role.account.name.equals(GM_ACCOUNT);
    }

    private void requestGm(Session s) {
        if (gmPairs.containsKey(s)) {
            return;
        }
        if (isGm(s.role)) {
            while (!waiting.isEmpty()) {
                Session player = waiting.remove(0);
                if (player.role != null) {
                    pair(player, s);
                    return;
                }
            }
            return;
        }
        for (Session o : s.server.sessions) {
            if (o != s && isGm(o.role) && !gmPairs.containsKey(o)) {
                pair(s, o);
                return;
            }
        }
        if (!waiting.contains(s)) {
            waiting.add(s);
        }
    }

    private void pair(Session player, Session gm) {
        gmPairs.put(player, gm);
        gmPairs.put(gm, player);
        player.reply(114, "1|" + gm.role.name);
        gm.reply(114, "1|" + player.role.name);
    }

    /** A session closed or quit: its GM session ends for both sides (116). */
    void left(Session s) {
        waiting.remove(s);
        Session other = gmPairs.remove(s);
        if (other != null) {
            gmPairs.remove(other);
            other.reply(116, "");
        }
    }
}
