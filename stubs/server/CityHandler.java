/*
 * A plain stand-in for the game's server, which is not rebuilt here: city rooms.
 */
package server;

import java.util.List;

/**
 * Entering and loading a room (21 roster, 33 map header, 34 tile chunks, 24 NPCs, 23 roster),
 * positions (9, 77) and leaving a room (22). A roster holds 10 fields per player
 * (Role.rosterRecord); the client drops every avatar a roster does not name.
 */
final class CityHandler implements Handler {
    public int[] types() {
        return new int[]{9, 21, 22, 23, 24, 33, 34, 77};
    }

    public void handle(Session s, int type, String body) {
        Role role = s.role;
        String[] f = body.split("\\|");
        boolean city = f[0].equals("1"); // the client's mode field: 1 city, 2-5 battle and route maps
        switch (type) {
            case 21: // 1|map|room|x|y: enter or reload a city room
                if (!city) {
                    s.reply(21, role.rosterRecord()); // battle maps check the player's own id
                    return;
                }
                World.Room room = World.city(num(f, 1), num(f, 2));
                leaveRoom(s.server, s);
                if (room != null) {
                    role.map = room.map;
                    role.room = room.no;
                }
                if (num(f, 3) != 0 && num(f, 4) != 0) {
                    role.x = num(f, 3);
                    role.y = num(f, 4);
                } else if (room != null) {
                    role.x = room.centre()[0]; // the client places itself at a door; its 9 then tells where
                    role.y = room.centre()[1];
                }
                role.inCity = true;
                s.reply(21, roster(s.server, role));
                if (s.entering) { // the role has entered the world: the newest notice on the system channel
                    s.entering = false;
                    s.reply(306, BoardHandler.newest());
                }
                for (Session other : s.server.inRoom(role.map, role.room)) {
                    if (other != s) {
                        other.reply(23, roster(s.server, role));
                    }
                }
                return;
            case 23: // 1|map|room
                s.reply(23, roster(s.server, role));
                return;
            case 77: // cap|x|y|known names|...
                role.x = num(f, 1);
                role.y = num(f, 2);
                s.reply(77, roster(s.server, role));
                return;
            case 9: // map|room|x|y
                savePosition(role, body);
                return;
            case 24: { // 1|map|room
                StringBuilder b = new StringBuilder();
                World.Room room24 = city ? World.city(num(f, 1), num(f, 2)) : null;
                if (room24 != null) {
                    for (World.Npc npc : room24.npcs) {
                        b.append(b.length() == 0 ? "" : "|").append(npc.record(TaskTable.npcFlag(role, npc.id)));
                    }
                }
                s.reply(24, b.toString());
                return;
            }
            case 33: { // 1|map|room (battle: mode|task|room)
                World.Room room33 = mapRoom(f);
                s.reply(33, room33 == null ? "0" : room33.header());
                return;
            }
            case 34: { // 1|map|room|chunk
                World.Room room34 = mapRoom(f);
                s.reply(34, room34 == null ? "0" : room34.chunk(num(f, 3)));
                return;
            }
            case 22: // 1|map|room: leaving the room for a route or battle map
                leaveRoom(s.server, s);
                s.reply(22, role.name);
                return;
            default:
        }
    }

    /** The room whose map data a 33/34 request names: a city room, or a battle room by number. */
    private static World.Room mapRoom(String[] f) {
        if (f[0].equals("1")) {
            return World.city(num(f, 1), num(f, 2));
        }
        if (f[0].equals("3")) {
            return World.road(num(f, 1), num(f, 2)); // a route: 3|map|room
        }
        int no = num(f, 2);
        for (World.Room r : World.BATTLES) {
            if (r.no == no) {
                return r;
            }
        }
        return null;
    }

    /** Every player in the role's room, the role included (its record starts the room load). */
    static String roster(GameServer server, Role role) {
        StringBuilder b = new StringBuilder(role.rosterRecord());
        for (Session other : server.inRoom(role.map, role.room)) {
            if (other.role != role) {
                b.append('|').append(other.role.rosterRecord());
            }
        }
        return b.toString();
    }

    /** Takes the player out of its room's roster and tells the others there (22 names who left). */
    static void leaveRoom(GameServer server, Session s) {
        Role role = s.role;
        if (role == null || !role.inCity) {
            return;
        }
        role.inCity = false;
        List<Session> others = server.inRoom(role.map, role.room);
        for (Session other : others) {
            other.reply(22, role.name);
        }
    }

    /** Keeps "map|room|x|y" when it names a city room (positions in battle maps are not kept). */
    static void savePosition(Role role, String body) {
        String[] f = body.split("\\|");
        if (World.city(num(f, 0), num(f, 1)) != null) {
            role.map = num(f, 0);
            role.room = num(f, 1);
            role.x = num(f, 2);
            role.y = num(f, 3);
        }
    }

    static int num(String[] f, int i) {
        try {
            return i < f.length ? Integer.parseInt(f[i].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
