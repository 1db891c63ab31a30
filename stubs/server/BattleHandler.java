/*
 * A plain stand-in for the game's server, which is not rebuilt here: battle and route rooms.
 */
package server;

import java.util.Random;

/**
 * The battle load after the room's 21 (MissionScreen): the room's monsters (36 spawn info, 37 a
 * monster type, 38 where they stand), pickups (40, none lie around), room events (354, none),
 * a route's mini-map (61) and ways out (62); then the kills (39: copper, exp and drops, and the
 * started task's count), picking up a drop (56) and going back to the city (41). Requests name
 * the room as mode|task or map|room: mode 3 is a route (its map), the others a task room (map 0).
 */
final class BattleHandler implements Handler {
    private final Random random = new Random();

    public int[] types() {
        return new int[]{36, 37, 38, 39, 40, 41, 56, 61, 62, 354};
    }

    public void handle(Session s, int type, String body) {
        Role role = s.role;
        String[] f = body.trim().split("\\|");
        int map = f[0].equals("3") ? CityHandler.num(f, 1) : 0;
        switch (type) {
            case 36: { // mode|task or map|room: most on screen|id|count...|-|pickups and events asked (1)|NPCs (0)
                role.battleMap = map;
                role.battleRoom = CityHandler.num(f, 2);
                role.monstersLeft.clear();
                role.drops.clear();
                StringBuilder b = new StringBuilder();
                int all = 0;
                for (int[] spawn : TaskTable.SPAWNS) {
                    if (spawn[0] == map && spawn[1] == role.battleRoom) {
                        b.append('|').append(spawn[2]).append('|').append(spawn[3]);
                        role.monstersLeft.put(spawn[2], spawn[3]);
                        all += spawn[3];
                    }
                }
                s.reply(36, all + b.toString() + "|0|1|0");
                return;
            }
            case 37: // mode|task|room|monster id
                s.reply(37, TaskTable.monsterRecord(CityHandler.num(f, 3)));
                return;
            case 38: { // mode|0|room: id|x|y of each monster, spread over the left of the room
                StringBuilder b = new StringBuilder();
                int k = 0;
                for (int[] spawn : TaskTable.SPAWNS) {
                    if (spawn[0] == role.battleMap && spawn[1] == role.battleRoom) {
                        for (int i = 0; i < spawn[3]; i++, k++) {
                            b.append(b.length() == 0 ? "" : "|").append(spawn[2]).append('|').append(100 + k % 3 * 80)
                                .append('|').append(100 + k / 3 * 80 + k % 2 * 40);
                        }
                    }
                }
                s.reply(38, b.toString());
                return;
            }
            case 39: // mode|map|room|id|id|...|: room|level;id|copper|exp[|item|name|class|icon|colour];...
                s.reply(39, kills(role, f));
                return;
            case 40: // pickups lying in the room: none
            case 354: // room events: none (a task's own come with 353)
                s.reply(type, "");
                return;
            case 61: // route map: its rooms on the mini-map
                s.reply(61, miniMap(CityHandler.num(f, 0)));
                return;
            case 62: // route map: cell|door|map|room of its ways out
                s.reply(62, World.exits(CityHandler.num(f, 0)));
                return;
            case 56: { // mode|item|1|0: a drop picked up goes into the bag
                Integer item = CityHandler.num(f, 1);
                boolean picked = role.drops.contains(item) && ItemHandler.fits(role, item, 1);
                if (picked) {
                    role.drops.remove(item);
                    ItemHandler.giveNew(role, item, 1);
                }
                s.reply(56, picked ? "1" : "0"); // the client reads no 56; its bag reloads from the server's list (321)
                return;
            }
            case 41: { // 1|map|room|x|y|hp: back in the city from a task battle
                role.hp = Math.max(1, Math.min(role.maxHp, CityHandler.num(f, 5))); // the client puts a dead player back on 1 hp
                for (int[] t : role.tasks) {
                    if (t[1] == 1) {
                        t[1] = 0; // a task left unfinished can be started again from the log
                    }
                }
                if (World.city(CityHandler.num(f, 1), CityHandler.num(f, 2)) != null) {
                    role.map = CityHandler.num(f, 1);
                    role.room = CityHandler.num(f, 2);
                }
                role.x = CityHandler.num(f, 3);
                role.y = CityHandler.num(f, 4);
                CityHandler.leaveRoom(s.server, s);
                role.inCity = true;
                s.reply(41, CityHandler.roster(s.server, role));
                for (Session other : s.server.inRoom(role.map, role.room)) {
                    if (other != s) {
                        other.reply(23, CityHandler.roster(s.server, other.role));
                    }
                }
                return;
            }
            default:
        }
    }

    /**
     * Reply 61: a route map's rooms as MissionScreen draws them, one row of 20 columns of two
     * digits each: "00" an empty column, a room's number (its last two digits) and "00" a room two
     * columns wide. The rooms stand side by side in the middle of the row, so each gate's name
     * goes on its outer side.
     */
    static String miniMap(int map) {
        StringBuilder rooms = new StringBuilder();
        for (World.Room r : World.ROADS) {
            if (r.map == map) {
                rooms.append(String.format("%02d00", r.no % 100));
            }
        }
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < (20 - rooms.length() / 2) / 2; i++) {
            b.append("00");
        }
        return b.append(rooms).toString();
    }

    /**
     * The monsters the client reports killed, as far as the room still had them: each gives its
     * copper and exp, may drop its item and counts for the started task that asks for it.
     */
    private String kills(Role role, String[] f) {
        StringBuilder b = new StringBuilder();
        for (int i = 3; i < f.length; i++) {
            int id = CityHandler.num(f, i);
            Integer left = role.monstersLeft.get(id);
            Object[] m = TaskTable.monster(id);
            if (m == null || left == null || left <= 0 || f[i].isEmpty()) {
                continue;
            }
            role.monstersLeft.put(id, left - 1);
            role.copper += (Integer) m[10];
            TaskHandler.gainExp(role, (Integer) m[11]);
            role.kills++;
            b.append(';').append(id).append('|').append(m[10]).append('|').append(m[11]);
            int item = (Integer) m[12];
            if (random.nextInt(100) < (Integer) m[13]) {
                role.drops.add(item);
                b.append('|').append(item).append('|').append(ItemTable.name(item)).append('|').append(ItemTable.itemClass(item))
                    .append('|').append(ItemTable.icon(item)).append('|').append(ItemTable.colour(item));
            }
            for (int[] t : role.tasks) {
                Object[] task = TaskTable.task(t[0]);
                if (t[1] == 1 && (Integer) task[6] == id && role.battleMap == 0 && ++t[2] >= (Integer) task[7]) {
                    t[1] = 2;
                }
            }
        }
        AchievementHandler.check(role);
        return CityHandler.num(f, 2) + "|" + role.level + b;
    }
}
