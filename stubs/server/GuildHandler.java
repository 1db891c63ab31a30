/*
 * A plain stand-in for the game's server, which is not rebuilt here: guilds.
 */
package server;

import java.util.ArrayList;
import java.util.List;

/**
 * Create (161), the guild list (173) and info (174), apply (162), the applications (163) and
 * their answer (164), members (167), notice (175), invite (168) and its answer (169), officers
 * (170), kick (176), hand over (177), disband (166) and quit (165). A role's guild is its name
 * (Role.guild, reply 11 field 22) and rank (Role.guildRank, field 24): 0 none, 1 applying,
 * 2 member, 3 officer, 4 leader. Lists go 7 rows a page and never hold an empty field (the
 * client's parse loops would not end); only the notice, the last field of 174, may be empty.
 * What changes another player's guild is pushed to it in the KeyHandler codes.
 */
final class GuildHandler implements Handler {
    static final int LEVEL = 20, PRICE = 20000, MAX_MEMBERS = 30, MAX_OFFICERS = 3, PAGE = 7;

    /** A guild: name, notice, points, level, members (leader first) and applicants. */
    static final class Guild {
        final String name;
        String notice = "";
        int points, level = 1;
        final List<Role> members = new ArrayList<Role>();
        final List<Role> applicants = new ArrayList<Role>();

        Guild(String name) {
            this.name = name;
        }

        int count(int rank) {
            int n = 0;
            for (Role r : members) {
                n += r.guildRank == rank ? 1 : 0;
            }
            return n;
        }
    }

    final List<Guild> guilds = new ArrayList<Guild>();

    public int[] types() {
        return new int[]{161, 162, 163, 164, 165, 166, 167, 168, 169, 170, 173, 174, 175, 176, 177};
    }

    public void handle(Session s, int type, String body) {
        Role role = s.role;
        Guild guild = find(role.guild);
        String name = body.length() >= 6 ? body.substring(0, 6) : body;
        Session other = s.server.online(name);
        Role target = guild == null ? s.server.accounts.findRole(name) : member(guild, name);
        String flag = body.length() > 6 ? body.substring(6, 7) : "";
        switch (type) {
            case 161: // guild name
                if (guild != null) {
                    s.reply(161, "04");
                } else if (role.guildRank == 1) {
                    s.reply(161, "05");
                } else if (find(body) != null) {
                    s.reply(161, "01");
                } else if (role.copper < PRICE) {
                    s.reply(161, "02");
                } else if (role.level < LEVEL) {
                    s.reply(161, "03");
                } else {
                    role.copper -= PRICE;
                    guild = new Guild(body);
                    guilds.add(guild);
                    join(guild, role, 4);
                    s.reply(161, "1");
                }
                return;
            case 173: { // page (from 0): total|name|level|...
                List<String> rows = new ArrayList<String>();
                for (Guild g : guilds) {
                    rows.add(g.name + "|" + g.level);
                }
                s.reply(173, page(rows, body));
                return;
            }
            case 174: { // guild name: leader6|points|level|members|cap|notice|
                Guild g = find(body);
                s.reply(174, g == null ? "" : g.members.get(0).name + "|" + g.points + "|" + g.level + "|"
                    + g.members.size() + "|" + MAX_MEMBERS + "|" + g.notice + "|");
                return;
            }
            case 162: { // guild name: apply
                Guild g = find(body);
                if (role.guildRank == 1) {
                    s.reply(162, "01");
                } else if (guild != null) {
                    s.reply(162, "02");
                } else if (g != null) {
                    g.applicants.add(role);
                    role.guildRank = 1;
                    s.reply(162, "1");
                } else {
                    s.reply(162, "03");
                }
                return;
            }
            case 163: { // page: total|name6|online|...
                List<String> rows = new ArrayList<String>();
                if (guild != null && role.guildRank >= 3) {
                    for (Role r : guild.applicants) {
                        rows.add(r.name + "|" + (r.session != null ? 1 : 0));
                    }
                }
                s.reply(163, page(rows, body));
                return;
            }
            case 164: { // name6 + 1 approve / 2 reject
                Role applicant = null;
                for (Role r : guild == null || role.guildRank < 3 ? new ArrayList<Role>() : guild.applicants) {
                    applicant = r.name.equals(name) ? r : applicant;
                }
                if (applicant == null) {
                    s.reply(164, "03");
                } else if (flag.equals("1") && guild.members.size() >= MAX_MEMBERS) {
                    s.reply(164, "01");
                } else {
                    guild.applicants.remove(applicant);
                    if (flag.equals("1")) {
                        join(guild, applicant, 2);
                        push(applicant, 164, "SYSTEM", "21|" + guild.name);
                    } else {
                        applicant.guildRank = 0;
                        push(applicant, 164, "SYSTEM", "22");
                    }
                    s.reply(164, "1" + flag); // the one who answered: no code of KeyHandler's
                }
                return;
            }
            case 167: { // page: total|name6|rank|points|online|... leader, officers, members
                List<String> rows = new ArrayList<String>();
                for (int rank = 4; rank >= 2 && guild != null; rank--) {
                    for (Role r : guild.members) {
                        if (r.guildRank == rank) {
                            rows.add(r.name + "|" + rank + "|" + r.guildPoints + "|" + (r.session != null ? 1 : 0));
                        }
                    }
                }
                s.reply(167, page(rows, body));
                return;
            }
            case 175: // notice text (the client allows 30 chars)
                if (guild != null && role.guildRank >= 3) {
                    guild.notice = body.replace("|", "");
                }
                s.reply(175, "");
                return;
            case 168: // name6: invite
                if (other == null) {
                    s.reply(168, "01");
                } else if (other.role.guildRank >= 2) {
                    s.reply(168, "02");
                } else if (guild == null || role.guildRank < 3 || guild.members.size() >= MAX_MEMBERS) {
                    s.reply(168, "03");
                } else {
                    other.role.guildInviter = role;
                    other.send(168, role.name, "2" + guild.name);
                    s.reply(168, "11");
                }
                return;
            case 169: { // inviter6 + 1 yes / 2 no
                Role inviter = role.guildInviter;
                role.guildInviter = null;
                Guild g = inviter == null || !inviter.name.equals(name) ? null : find(inviter.guild);
                if (g == null || inviter.guildRank < 3) {
                    s.reply(169, "01");
                } else if (!flag.equals("1")) {
                    push(inviter, 169, "SYSTEM", "22");
                    s.reply(169, "12"); // the invitee that said no: no code of KeyHandler's
                } else if (g.members.size() >= MAX_MEMBERS) {
                    s.reply(169, "02");
                } else if (role.guildRank < 2) {
                    for (Guild any : guilds) {
                        any.applicants.remove(role);
                    }
                    join(g, role, 2);
                    s.reply(169, "11");
                    push(inviter, 169, "SYSTEM", "21");
                } else {
                    s.reply(169, "12");
                }
                return;
            }
            case 170: // name6 + 1 officer / 2 member, by the leader
                if (target == null || target == role || role.guildRank != 4) {
                    s.reply(170, "03");
                } else if (flag.equals("1") && guild.count(3) >= MAX_OFFICERS) {
                    s.reply(170, "01");
                } else {
                    target.guildRank = flag.equals("1") ? 3 : 2;
                    push(target, 170, "SYSTEM", "2" + flag);
                    s.reply(170, "1" + flag); // the leader: no code of KeyHandler's
                }
                return;
            case 176: // name6: kick; officers kick members, the leader anyone ("2" only to the one kicked: its client drops the guild)
                if (target != null && target != role && role.guildRank >= 3 && target.guildRank < role.guildRank) {
                    quit(guild, target);
                    push(target, 176, "SYSTEM", "2");
                    s.reply(176, "1");
                } else {
                    s.reply(176, "0");
                }
                return;
            case 177: // name6: the leader hands over; "1" makes the leader's client a member, "2" the new leader's its leader
                if (target != null && target != role && role.guildRank == 4) {
                    target.guildRank = 4;
                    role.guildRank = 2;
                    guild.members.remove(target);
                    guild.members.add(0, target);
                    push(target, 177, "SYSTEM", "2");
                    s.reply(177, "1");
                } else {
                    s.reply(177, "0");
                }
                return;
            case 165: // quit; the leader disbands instead
                if (guild != null && role.guildRank != 4) {
                    quit(guild, role);
                    s.reply(165, "11");
                } else {
                    s.reply(165, "0");
                }
                return;
            case 166: // disband, by the leader; every member's client drops the guild on a 166
                if (guild != null && role.guildRank == 4) {
                    for (Role r : new ArrayList<Role>(guild.members)) {
                        quit(guild, r);
                        push(r, 166, "SYSTEM", "");
                    }
                    for (Role r : guild.applicants) {
                        r.guildRank = 0;
                        push(r, 164, "SYSTEM", "22");
                    }
                    guilds.remove(guild);
                }
                return;
            default:
        }
    }

    Guild find(String name) {
        for (Guild g : guilds) {
            if (g.name.equals(name)) {
                return g;
            }
        }
        return null;
    }

    private static Role member(Guild guild, String name) {
        for (Role r : guild.members) {
            if (r.name.equals(name)) {
                return r;
            }
        }
        return null;
    }

    private static void join(Guild guild, Role role, int rank) {
        guild.members.add(role);
        role.guild = guild.name;
        role.guildRank = rank;
    }

    private static void quit(Guild guild, Role role) {
        guild.members.remove(role);
        role.guild = "";
        role.guildRank = 0;
    }

    /** A frame to a role if it is online (its client shows what another player did). */
    private static void push(Role role, int type, String header, String body) {
        if (role != null && role.session != null) {
            role.session.send(type, header, body);
        }
    }

    /** One page of rows (page number from 0 in body): total|row|row|...|, every field ending in '|'. */
    private static String page(List<String> rows, String body) {
        int from = Math.max(0, CityHandler.num(new String[]{body}, 0)) * PAGE;
        StringBuilder b = new StringBuilder().append(rows.size()).append('|');
        for (int i = from; i < rows.size() && i < from + PAGE; i++) {
            b.append(rows.get(i)).append('|');
        }
        return b.toString();
    }
}
