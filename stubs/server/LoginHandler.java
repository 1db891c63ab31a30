/*
 * A plain stand-in for the game's server, which is not rebuilt here: the login chain.
 */
package server;

/**
 * Version check, register, login, role list, create, enter and delete a role, the loading
 * checklist (11 record, 341 tasks, 321 items, 329 item records), the settings' sound switch (193)
 * and quitting (8, answered by 7).
 * Replies put a status char first ('1' ok); a failure's text starts at the char after it.
 */
final class LoginHandler implements Handler {
    static final String VERSION = "1.3.1";

    public int[] types() {
        return new int[]{1, 2, 3, 4, 5, 6, 8, 11, 193, 321, 329, 341};
    }

    public void handle(Session s, int type, String body) {
        Accounts accounts = s.server.accounts;
        Role role = s.role;
        switch (type) {
            case 1: // "1.3.1|1|1"
                s.reply(1, body.startsWith(VERSION + "|") ? "1" : "0" + VERSION);
                return;
            case 2: { // account6 + password6
                Account account = accounts.register(head(body), tail(body));
                s.account = account;
                s.reply(2, account != null ? "1" : "0账号已存在");
                return;
            }
            case 4: { // account6 + password6
                Account account = accounts.find(head(body));
                if (account == null) {
                    s.reply(4, "0账号不存在");
                } else if (!account.password.equals(tail(body))) {
                    s.reply(4, "0密码错误");
                } else {
                    s.account = account;
                    // fields after the status: -, -, -, then the notice pages (the board's official notices) and the roles
                    s.reply(4, "1|0|0|0|" + BoardHandler.pages() + account.roleFields());
                }
                return;
            }
            case 3: { // name6|gender
                String[] f = body.split("\\|");
                if (s.account == null) {
                    s.reply(3, "00");
                } else if (accounts.findRole(f[0]) != null) {
                    s.reply(3, "01"); // the client's error 10: the name is taken
                } else if (s.account.roles.size() >= Account.MAX_ROLES) {
                    s.reply(3, "02"); // the client's error 13: no room for another role
                } else {
                    s.account.roles.add(new Role(s.account, s.account.freeId(), f[0], Integer.parseInt(f[1])));
                    s.reply(3, "1" + s.account.roleFields());
                }
                return;
            }
            case 5: { // name6
                Role chosen = s.account == null ? null : s.account.role(body);
                if (chosen == null) {
                    s.reply(5, "0角色不存在");
                    return;
                }
                if (chosen.session != null && chosen.session != s) {
                    chosen.session.role = null; // the same role logged in elsewhere is dropped
                    chosen.session.close();
                }
                s.role = chosen;
                chosen.session = s;
                chosen.inCity = false;
                s.entering = true;
                s.enteredAt = System.currentTimeMillis();
                s.reply(5, "1");
                return;
            }
            case 6: { // id|name6
                String[] f = body.split("\\|");
                Role gone = s.account == null ? null : s.account.role(f[1]);
                if (gone != null) {
                    s.account.roles.remove(gone);
                }
                s.reply(6, "1" + (s.account == null ? "" : s.account.roleFields()));
                return;
            }
            case 8: { // map|room|x|y, sent on quitting; answered with the online time in seconds
                if (role == null) {
                    return;
                }
                CityHandler.savePosition(role, body);
                CityHandler.leaveRoom(s.server, s);
                TeamHandler.leave(role);
                s.reply(7, String.valueOf((System.currentTimeMillis() - s.enteredAt) / 1000));
                role.session = null;
                s.role = null;
                return;
            }
            case 11:
                s.reply(11, role == null ? "" : role.record());
                return;
            case 193: // the settings form's sound switch, 0 or 1: the client keeps it; the reply only frees its queue
                s.reply(193, "1");
                return;
            case 341: { // id|title|status triples
                StringBuilder b = new StringBuilder();
                for (int[] t : role.tasks) {
                    b.append(b.length() == 0 ? "" : "|").append(t[0]).append('|').append(TaskTable.title(t[0])).append('|').append(t[1]);
                }
                s.reply(341, b.toString());
                return;
            }
            case 321: { // "1" equipped, "2" bag, "3" bank
                int list = Integer.parseInt(body.trim());
                s.reply(321, role == null ? "" : role.itemList(list));
                return;
            }
            case 329:
                s.reply(329, ItemTable.record(Integer.parseInt(body.trim())));
                return;
            default:
        }
    }

    private static String head(String body) {
        return body.substring(0, Math.min(6, body.length()));
    }

    private static String tail(String body) {
        return body.substring(Math.min(6, body.length()));
    }
}
