/*
 * A plain stand-in for the game's server, which is not rebuilt here: teams (parties of 3).
 */
package server;

import java.util.ArrayList;
import java.util.List;

/**
 * Invite (211) and the invitee's answer (212 yes, 213 no), leave (215), kick (216), disband
 * (217) and the members' shared task progress (357). The pushes are KeyHandler's: 211
 * '2'+inviter6 asks the invitee, 212 '1|'+team to the one who joins, 218 team to the others, 214
 * the leader, 215/216 name6 to every member (the one named resets its team), 217 to every member.
 * A team of one is disbanded.
 */
final class TeamHandler implements Handler {
    static final int MAX_MEMBERS = 3;
    private static int nextId = 1;

    /** A team: its id (the client's rankIndex, non-zero in a team) and members, leader first. */
    static final class Team {
        final int id = nextId++;
        final List<Role> members = new ArrayList<Role>();
    }

    public int[] types() {
        return new int[]{211, 212, 213, 215, 216, 217, 357};
    }

    public void handle(Session s, int type, String body) {
        Role role = s.role;
        Session other = s.server.online(body.trim());
        Team team = role.team;
        switch (type) {
            case 211: // name6: invite
                if (other == null || other.role == role) {
                    s.reply(211, "01");
                } else if (other.role.team != null) {
                    s.reply(211, "02");
                } else {
                    other.role.teamInviter = role;
                    s.reply(211, "1" + other.role.name);
                    other.reply(211, "2" + role.name);
                }
                return;
            case 212: { // inviter6: yes
                Role inviter = other == null ? null : other.role;
                if (inviter == null || role.teamInviter != inviter || role.team != null
                        || inviter.team != null && inviter.team.members.size() >= MAX_MEMBERS) {
                    s.reply(212, "0");
                    return;
                }
                role.teamInviter = null;
                if (inviter.team == null) {
                    inviter.team = new Team();
                    inviter.team.members.add(inviter);
                }
                team = inviter.team;
                team.members.add(role);
                role.team = team;
                s.reply(212, "1|" + records(team));
                s.reply(214, team.members.get(0).name);
                for (Role r : team.members) {
                    if (r != role && r.session != null) {
                        r.session.reply(218, records(team));
                    }
                }
                return;
            }
            case 213: // inviter6: no
                role.teamInviter = null;
                s.reply(213, "1");
                if (other != null) {
                    other.reply(213, role.name);
                }
                return;
            case 215: // leave (no reply awaited)
                leave(role);
                return;
            case 216: { // name6: kick, by the leader
                Role kicked = other == null ? null : other.role;
                if (team == null || team.members.get(0) != role || kicked == null || kicked.team != team || kicked == role) {
                    return; // the client offers kick and disband to the leader only; any 216/217 resets a team
                }
                tell(team, 216, kicked.name);
                drop(kicked);
                return;
            }
            case 217: // disband, by the leader
                if (team != null && team.members.get(0) == role) {
                    disband(team);
                }
                return;
            case 357: // kind|goal|count from a member's task battle, or 4|room: see share
                share(role, body.trim().split("\\|"));
                s.send(357, role.name, "0"); // frees the sender's queue: its client skips a 357 under its own name
                return;
            default:
        }
    }

    /** A member leaves (215, or goes offline): all are told; a new leader (214) if it led. */
    static void leave(Role role) {
        Team team = role.team;
        role.teamInviter = null;
        if (team == null) {
            return;
        }
        tell(team, 215, role.name);
        boolean led = team.members.get(0) == role;
        drop(role);
        if (led && team.members.size() > 0) {
            tell(team, 214, team.members.get(0).name);
        }
    }

    private static void drop(Role role) {
        Team team = role.team;
        team.members.remove(role);
        role.team = null;
        if (team.members.size() == 1) {
            disband(team);
        }
    }

    private static void disband(Team team) {
        tell(team, 217, "");
        for (Role r : team.members) {
            r.team = null;
        }
        team.members.clear();
    }

    private static void tell(Team team, int type, String body) {
        for (Role r : team.members) {
            if (r.session != null) {
                r.session.reply(type, body);
            }
        }
    }

    /** The team as 212/218 give it: id, then 16 fields a member (KeyHandler.addMembers). */
    static String records(Team team) {
        StringBuilder b = new StringBuilder().append(team.id);
        for (Role r : team.members) {
            b.append('|').append(r.name).append('|').append(r.hp).append('|').append(r.maxHp).append('|').append(r.kind())
                .append('|').append(ItemTable.look(r.equipped[2].type)).append('|').append(ItemTable.look(r.equipped[0].type))
                .append("|0|0|").append(r.gender).append('|').append(ItemTable.stat(r.equipped[0].type, 0)).append('|')
                .append(r.defense).append('|').append(r.level).append("|0|0|0|0");
        }
        return b.toString();
    }

    /**
     * Team progress (357, MissionScreen): kills (2) or pickups (3) of a goal count for each other
     * member whose started task asks for that goal, which is told its new count under the
     * sender's name; a room's doors opened (4|room) are passed on as they are. Damage to a task's
     * one monster (1) stays with the sender: each member fights its own room.
     */
    private static void share(Role role, String[] f) {
        int kind = CityHandler.num(f, 0), goal = CityHandler.num(f, 1);
        for (Role mate : mates(role)) {
            if (mate.session != null && kind == 4) {
                mate.session.send(357, role.name, "4|" + goal);
            }
            for (int[] t : mate.tasks) {
                Object[] task = TaskTable.task(t[0]);
                if ((kind == 2 || kind == 3) && t[1] == 1 && (Integer) task[6] == goal) {
                    t[2] += CityHandler.num(f, 2);
                    t[1] = t[2] >= (Integer) task[7] ? 2 : 1;
                    if (mate.session != null) {
                        mate.session.send(357, role.name, kind + "|" + goal + "|" + t[2]);
                    }
                }
            }
        }
    }

    /** The other members of the role's team, or none. */
    static List<Role> mates(Role role) {
        List<Role> list = new ArrayList<Role>(role.team == null ? new ArrayList<Role>() : role.team.members);
        list.remove(role);
        return list;
    }
}
