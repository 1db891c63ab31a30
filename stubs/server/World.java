/*
 * A plain stand-in for the game's server, which is not rebuilt here: its small fixed world.
 */
package server;

/**
 * Cities (map index 1..45, as in the client's mapname.txt), each one room the city walk stays in
 * (CityScene leaves it only by travel or through a way out), with its map data and NPCs, and
 * the battle rooms the tasks lead to. Map data as SpriteRenderer reads it.
 */
final class World {
    /** Where a new role stands: map, room, x, y. */
    static final int[] START = {1, 1, 240, 200};

    /** An NPC: 6-char id, name, menu pattern (Behavior.getMenuCodes), x, y, sprite code 6001-6017, talk. */
    static final class Npc {
        final String id, name, talk;
        final int pattern, x, y, sprite;

        Npc(String id, String name, int pattern, int x, int y, int sprite, String talk) {
            this.id = id;
            this.name = name;
            this.pattern = pattern;
            this.x = x;
            this.y = y;
            this.sprite = sprite;
            this.talk = talk;
        }

        /** The 7 fields of reply 24: id|name|pattern|x|y|sprite|flag (0, 1 flagged, 2 hand-in). */
        String record(int flag) {
            return id + "|" + name + "|" + pattern + "|" + x + "|" + y + "|" + sprite + "|" + flag;
        }
    }

    /**
     * A room: its map and number, name, walk grid and doors, tiles and NPCs. The grid has cols x
     * rows cells of cell px, one char each, row by row: '0' blocked, '1' open, 'A' + n a cell of
     * door n. Door n is {target room (-1 leads out: in a city left/right opens the route list),
     * the door of the target room the player comes out at, 1 open / 0 closed}.
     */
    static final class Room {
        final int map, no, level, cols, rows, cell;
        final String name, grid;
        final int[][] doors;
        /** Tiles: image, x, y, transform, layer (0 back, 1 land, 2 under and 3 over the sprites). */
        final int[][] tiles;
        final Npc[] npcs;

        Room(int map, int no, String name, int level, int cell, String[] grid, int[][] doors, int[][] tiles, Npc... npcs) {
            this.map = map;
            this.no = no;
            this.name = name;
            this.level = level;
            this.cell = cell;
            this.cols = grid[0].length();
            this.rows = grid.length;
            this.grid = String.join("", grid);
            this.doors = doors;
            this.tiles = tiles;
            this.npcs = npcs;
        }

        /** Reply 33, the map header (SpriteRenderer.parseRoomHeader): count|name|cols|rows|cell|grid|doors. */
        String header() {
            StringBuilder b = new StringBuilder().append(tiles.length).append('|').append(name).append('|')
                .append(cols).append('|').append(rows).append('|').append(cell).append('|').append(grid);
            for (int[] door : doors) {
                b.append('|').append(door[0]).append('|').append(door[1]).append('|').append(door[2]);
            }
            return b.toString();
        }

        /** Reply 34, tile chunk n: the chunk index, then 5 ints per tile. */
        String chunk(int n) {
            StringBuilder b = new StringBuilder().append(n);
            for (int i = n * CHUNK; i < tiles.length && i < (n + 1) * CHUNK; i++) {
                for (int v : tiles[i]) {
                    b.append('|').append(v);
                }
            }
            return b.toString();
        }

        /** The middle of the room, an open cell in every room here. */
        int[] centre() {
            return new int[]{cols * cell / 2, rows * cell / 2};
        }
    }

    static final int CHUNK = 8;

    /** A city square: a house at the top, the way out at the left (door 0) and right (door 1). */
    private static final String[] SQUARE = {
        "000000000000",
        "011100001110",
        "011100001110",
        "011111111110",
        "A1111111111B",
        "A1111111111B",
        "011111111110",
        "011111111110",
        "011111111110",
        "000000000000",
    };
    private static final int[][] OUT_BOTH_SIDES = {{-1, 0, 1}, {-1, 1, 1}};
    private static final int[][] SQUARE_TILES = {
        {0, 0, 0, 0, 0}, {0, 240, 0, 0, 0}, {0, 0, 200, 0, 0}, {0, 240, 200, 0, 0},
        {1, 160, 40, 0, 1}, {1, 60, 300, 0, 2}, {2, 400, 300, 0, 2}, {3, 40, 40, 0, 3}, {3, 400, 40, 2, 3},
    };

    /** A battle room: open ground with a door on the right to the next room. */
    private static final String[] FIELD = {
        "000000000000",
        "011111111110",
        "011111111110",
        "01111111111A",
        "01111111111A",
        "011111111110",
        "011111111110",
        "000000000000",
    };
    private static final int[][] FIELD_TILES = {{0, 0, 0, 0, 0}, {0, 240, 0, 0, 0}, {1, 2, 120, 0, 2}};

    static final Room[] CITIES = {
        new Room(1, 1, "洛阳", 1, 40, SQUARE, OUT_BOTH_SIDES, SQUARE_TILES,
            new Npc("npc101", "杂货商", 4, 80, 140, 6001, "客官要买点什么?小店有肉包、血瓶、回城卷轴、号角和回天丹,出城之前多备一些总没有错。城外的山贼越来越多了,路上千万小心,受了伤记得去找大夫。"),
            new Npc("npc102", "大夫", 6, 400, 140, 6002, "受了伤就来找我。"),
            new Npc("npc103", "钱庄掌柜", 11, 120, 300, 6003, "银子放在我这里最安全。"),
            new Npc("npc104", "礼官", 17, 360, 300, 6004, "每天都可以来领奖品。"),
            new Npc("npc105", "守城卫兵", 12, 60, 260, 6005, "城外很危险,小心。"),
            new Npc("npc106", "驿站车夫", 13, 420, 260, 6006, "要去哪座城?"),
            new Npc("npc107", "公会管理员", 2, 240, 340, 6007, "想建立自己的公会吗?"),
            new Npc("npc108", "铁匠", 7, 280, 140, 6008, "好兵器可不便宜。")),
        new Room(2, 1, "长安", 1, 40, SQUARE, OUT_BOTH_SIDES, SQUARE_TILES,
            new Npc("npc201", "武器商", 7, 80, 140, 6008, "上好的兵器。"),
            new Npc("npc202", "驿站车夫", 13, 420, 260, 6006, "要去哪座城?")),
        new Room(3, 1, "许昌", 20, 40, SQUARE, OUT_BOTH_SIDES, SQUARE_TILES,
            new Npc("npc301", "驿站车夫", 13, 420, 260, 6006, "要去哪座城?")),
    };

    /** What each NPC shop (31) sells: NPC id, then item ids. */
    static final Object[][] SHOPS = {
        {"npc101", new int[]{ItemTable.POTION, 36, ItemTable.RETURN_SCROLL, ItemTable.HORN, ItemTable.REVIVE}},
        {"npc201", new int[]{1002, 1003, 1004, 1005, 1102, 1201}},
        {"npc108", new int[]{1002, 1003, 1004, 1005, 1102, 1201}},
    };

    static int[] goods(String npc) {
        for (Object[] shop : SHOPS) {
            if (shop[0].equals(npc)) {
                return (int[]) shop[1];
            }
        }
        return new int[0];
    }

    static Npc npc(String id) {
        for (Room r : CITIES) {
            for (Npc npc : r.npcs) {
                if (npc.id.equals(id)) {
                    return npc;
                }
            }
        }
        return null;
    }

    /** Battle rooms of the tasks (TaskTable field 5), map 0. */
    static final Room[] BATTLES = {
        new Room(0, 1, "城外树林", 1, 40, FIELD, new int[][]{{2, 0, 1}}, FIELD_TILES),
        new Room(0, 2, "山贼营地", 3, 40, FIELD, new int[][]{{1, 0, 1}}, FIELD_TILES),
    };

    /**
     * A route room: open ground with door A on one side and door B on the other. Door A of both
     * rooms of a route leads out to a city (-1, listed by its exits, 62), door B to the other room.
     */
    private static final String[] ROAD = {
        "000000000000",
        "011111111110",
        "011111111110",
        "A1111111111B",
        "A1111111111B",
        "011111111110",
        "011111111110",
        "000000000000",
    };
    private static final String[] ROAD_BACK = {
        "000000000000",
        "011111111110",
        "011111111110",
        "B1111111111A",
        "B1111111111A",
        "011111111110",
        "011111111110",
        "000000000000",
    };

    /**
     * Routes out of the cities (field battles, the client's mode 3): route map, name, the city at
     * its room 11 (left end), the city at its room 12 (right end), level needed.
     */
    static final Object[][] ROUTES = {
        {100, "城西官道", 1, 2, 1},
        {101, "虎牢古道", 1, 3, 20},
    };

    static final Room[] ROADS = {
        new Room(100, 11, "城西官道", 1, 40, ROAD, new int[][]{{-1, 0, 1}, {12, 1, 1}}, FIELD_TILES),
        new Room(100, 12, "城西官道", 1, 40, ROAD_BACK, new int[][]{{-1, 0, 1}, {11, 1, 1}}, FIELD_TILES),
        new Room(101, 11, "虎牢古道", 20, 40, ROAD, new int[][]{{-1, 0, 1}, {12, 1, 1}}, FIELD_TILES),
        new Room(101, 12, "虎牢古道", 20, 40, ROAD_BACK, new int[][]{{-1, 0, 1}, {11, 1, 1}}, FIELD_TILES),
    };

    /** A room of a route map, or null. */
    static Room road(int map, int room) {
        for (Room r : ROADS) {
            if (r.map == map && r.no == room) {
                return r;
            }
        }
        return null;
    }

    /** Reply 60 in a city: the routes out, route map|the city at the far end|the route room at this end|level. */
    static String routes(int city) {
        StringBuilder b = new StringBuilder();
        for (Object[] r : ROUTES) {
            for (int end = 0; end < 2; end++) {
                if ((Integer) r[2 + end] == city) {
                    b.append(b.length() == 0 ? "" : "|").append(r[0]).append('|').append(city((Integer) r[3 - end], 1).name)
                        .append('|').append(11 + end).append('|').append(r[4]);
                }
            }
        }
        return b.toString();
    }

    /** Reply 62 in a route room: cell|door|map|room of its two ways out (room 11 door 0, room 12 door 0). */
    static String exits(int map) {
        for (Object[] r : ROUTES) {
            if ((Integer) r[0] == map) {
                return "11|0|" + r[2] + "|1|12|0|" + r[3] + "|1";
            }
        }
        return "";
    }

    static Room city(int map, int room) {
        for (Room r : CITIES) {
            if (r.map == map && r.no == room) {
                return r;
            }
        }
        return null;
    }
}
