package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The room engine of the city walk (CityScene.cityMap) and of the battle and route maps
 * (MissionScreen.battle). It builds a room from the server's map data, moves the camera with the
 * player, draws the room and its sprites, and tells where a step leads.
 *
 * Map data. Packet 33 (parseRoomHeader) is the room header, after the 6-character sender:
 * count|name|cols|rows|cell|grid|target0|door0|open0|target1|door1|open1|...
 * count is the number of tiles packet 34 brings, name the room name, and cols x rows cells of cell
 * px make the walk grid. grid holds one character per cell, row by row: '0' blocked, '1' open, 'A'
 * + n a cell of door n. Each door has a triple: the room it leads to (-1 leads out of the map: the
 * city's world map, or a route exit listed by packet 62), the door of that room the player comes
 * out at, and 1 if it starts open. Packet 34 brings tiles, 5 ints each after one ignored int:
 * image|x|y|transform|layer, x and y the top left in room px. Layer 0 draws
 * /img/map/back/image.png, layer 1 /img/map/land/image.png, layer 2 /img/map/NNNN.png (the image
 * id in 4 digits) under the sprites, and layer 3 the same over them. Packet 35 brings signposts
 * as x|y|text triples.
 */
public final class SpriteRenderer {
    private static final String[] hintTexts = {"", "", "同伴生命垂危", "", "绝技已就绪,按9键发动"};
    private GameCanvas game;
    private PlayerData hero;
    /**
     * Other players' figures: city avatars, battle team members and followers.
     */
    public Vector allies = new Vector();
    public Vector npcs = new Vector();
    public Vector monsters = new Vector();
    public Vector items = new Vector();
    public Vector effects = new Vector();
    /**
     * Everything drawAvatars drew in the last frame, hero included, from back to front.
     */
    public Vector sprites = new Vector();
    /**
     * Walkable rectangles {x, y, w, h}, one per run of open cells in a row. tick moves a
     * sprite only within them.
     */
    public Vector terrain = new Vector();
    /**
     * Image paths prepare found not yet loaded; loadNext loads entry loadStep.
     */
    public Vector loadQueue = new Vector();
    public int loadStep = 0;
    public int loadTotal = 0;
    /**
     * Extra x offset of the view, set on entering a room; it shrinks each tick, so the room
     * slides in from the right.
     */
    public int introOffset = 0;
    /**
     * The door the player last stepped through, or the door the next room places them at.
     */
    public int gateId = 0;
    public int mode = 0;
    public int[] camera = new int[2];
    public int[] viewport = new int[]{0, 0, GameConfig.screenWidth, GameConfig.screenHeight};
    public int[] bounds = new int[4];
    public int[] exits;
    /**
     * Door numbers of the room, where monsters come in.
     */
    public int[] doors = new int[0];
    /**
     * Set whenever something may have changed, so the ground is drawn again.
     */
    public boolean dirty = true;
    public boolean fading = false;
    public boolean fadePending = false;
    /**
     * True: the view eases toward the player. False: it keeps the player centred.
     */
    public boolean autoScroll = true;
    public boolean[] hints = new boolean[5];
    /**
     * The ground layer of the view, drawn again only when dirty or moved.
     */
    public Image background;
    public String areaName = "";
    private int cols;
    private int rows;
    private int cell = 1;
    private String grid = "";
    private int[] doorTargets = new int[0];
    private int[] doorEntries = new int[0];
    private boolean[] doorOpen = new boolean[0];
    private int[] doorCells = new int[0];
    private int[][] tileData = new int[0][];
    private String[] tilePaths = new String[0];
    private Hashtable images = new Hashtable();
    private int[] signX = new int[0];
    private int[] signY = new int[0];
    private String[] signTexts = new String[0];
    private int[] drawnAt = new int[2];
    private boolean snap = true;
    private int shakeTicks = 0;
    private int fadeLevel = 0;

    public SpriteRenderer(GameCanvas game) {
        this.game = game;
    }

    /**
     * Reads the room header of packet 33 (the whole text, sender included) and returns the number
     * of tiles packet 34 will bring.
     */
    public final int parseRoomHeader(String text) {
        String[] fields = UiBuilder.splitString(text.substring(6), '|');
        int count = UiBuilder.parseIntSafe(fields[0]);
        areaName = fields[1];
        cols = UiBuilder.parseIntSafe(fields[2]);
        rows = UiBuilder.parseIntSafe(fields[3]);
        cell = UiBuilder.parseIntSafe(fields[4]);
        grid = fields[5];
        int doorCount = (fields.length - 6) / 3;
        doorTargets = new int[doorCount];
        doorEntries = new int[doorCount];
        doorOpen = new boolean[doorCount];
        doorCells = new int[doorCount];
        doors = new int[doorCount];
        for (int i = 0; i < doorCount; i++) {
            doorTargets[i] = UiBuilder.parseIntSafe(fields[6 + i * 3]);
            doorEntries[i] = UiBuilder.parseIntSafe(fields[7 + i * 3]);
            doorOpen[i] = UiBuilder.parseIntSafe(fields[8 + i * 3]) == 1;
            doorCells[i] = grid.indexOf('A' + i);
            doors[i] = i;
        }
        bounds[0] = 0;
        bounds[1] = 0;
        bounds[2] = cols * cell;
        bounds[3] = rows * cell;
        tileData = new int[count][];
        rebuildTerrain();
        return count;
    }

    public final void setTile(int index, int image, int x, int y, int layer, int transform) {
        tileData[index] = new int[]{image, x, y, layer, transform};
    }

    public final void loadSigns(String data) {
        String[] fields = UiBuilder.splitString(data, '|');
        signX = new int[fields.length / 3];
        signY = new int[signX.length];
        signTexts = new String[signX.length];
        for (int i = 0; i < signX.length; i++) {
            signX[i] = UiBuilder.parseIntSafe(fields[i * 3]);
            signY[i] = UiBuilder.parseIntSafe(fields[i * 3 + 1]);
            signTexts[i] = fields[i * 3 + 2];
        }
        dirty = true;
    }

    /**
     * Appends the key {map, room} and the room's tiles, the pair restoreMap takes back.
     */
    public final void cacheMap(Vector cache, int map, int room) {
        cache.addElement(new int[]{map, room});
        cache.addElement(tileData);
    }

    public final void restoreMap(Object data) {
        tileData = (int[][]) data;
    }

    /**
     * Starts building the room from the received tiles: queues every image not loaded yet.
     */
    public final void prepare() {
        loadQueue.removeAllElements();
        tilePaths = new String[tileData.length];
        for (int i = 0; i < tileData.length; i++) {
            int[] tile = tileData[i];
            if (tile[3] == 0) {
                tilePaths[i] = "/img/map/back/" + tile[0] + ".png";
            } else if (tile[3] == 1) {
                tilePaths[i] = "/img/map/land/" + tile[0] + ".png";
            } else {
                tilePaths[i] = "/img/map/" + GameUtils.padWithZeros(tile[0], 4) + ".png";
            }
            if (!images.containsKey(tilePaths[i]) && !loadQueue.contains(tilePaths[i])) {
                loadQueue.addElement(tilePaths[i]);
            }
        }
        snap = true;
        dirty = true;
    }

    public final void loadNext() {
        String path = (String) loadQueue.elementAt(loadStep);
        Image image = GameUtils.loadImage(path);
        if (image != null) {
            images.put(path, image);
        }
    }

    /**
     * Creates the view-sized buffer the ground is drawn into.
     */
    public final void buildLayers() {
        if (background == null) {
            background = Image.createImage(viewport[2], viewport[3]);
        }
        dirty = true;
    }

    /**
     * Empties the room when it is left: sprites, walk grid, tiles and their images.
     */
    public final void unload() {
        allies.removeAllElements();
        npcs.removeAllElements();
        monsters.removeAllElements();
        items.removeAllElements();
        effects.removeAllElements();
        sprites.removeAllElements();
        terrain.removeAllElements();
        loadQueue.removeAllElements();
        images.clear();
        tileData = new int[0][];
        tilePaths = new String[0];
        cols = 0;
        rows = 0;
        grid = "";
        doors = new int[0];
        doorTargets = new int[0];
        doorEntries = new int[0];
        doorOpen = new boolean[0];
        doorCells = new int[0];
        signX = new int[0];
        exits = null;
        gateId = 0;
        fading = false;
        fadePending = false;
        shakeTicks = 0;
        hero = null;
    }

    /**
     * Puts the player into the loaded room. A player without a position (x or y 0) or off the
     * walkable cells is placed just inside door gateId, or on the first open cell.
     */
    public final void setPlayer(PlayerData player) {
        hero = player;
        if (player.anchorX == 0 || player.anchorY == 0 || !isOpen(player.anchorX, player.anchorY)) {
            int at = grid.indexOf('1');
            if (gateId < doorCells.length && doorCells[gateId] >= 0) {
                at = doorCells[gateId];
                int[] steps = {-1, 1, -cols, cols};
                for (int i = 0; i < steps.length; i++) {
                    int next = at + steps[i];
                    if (next >= 0 && next < grid.length() && (i > 1 || next / cols == at / cols) && grid.charAt(next) == '1') {
                        at = next;
                        break;
                    }
                }
            }
            if (at >= 0) {
                player.setPosition(at % cols * cell + cell / 2, at / cols * cell + cell / 2);
            }
        }
        snap = true;
        dirty = true;
    }

    /**
     * Called before travelling to another area: unless the position is kept, the next room
     * places the player. The next room header starts the fade.
     */
    public final void placePlayer(PlayerData player, boolean keepPosition) {
        if (!keepPosition) {
            player.setPosition(0, 0);
        }
        fadePending = true;
    }

    /**
     * The next view jumps to the player instead of easing there.
     */
    public final void resetView() {
        snap = true;
        dirty = true;
    }

    /**
     * Once per tick: moves the view onto the player (easing when autoScroll) and runs the intro
     * slide, shake and fade.
     */
    public final void centerOn(PlayerData player) {
        int x = viewStart(player.anchorX - viewport[2] / 2, bounds[0], bounds[2], viewport[2]) + introOffset;
        int y = viewStart(player.anchorY - viewport[3] / 2, bounds[1], bounds[3], viewport[3]);
        if (autoScroll && !snap) {
            camera[0] += (x - camera[0]) / 3;
            camera[1] += (y - camera[1]) / 3;
        } else {
            camera[0] = x;
            camera[1] = y;
            snap = false;
        }
        introOffset = introOffset * 3 / 4;
        if (shakeTicks > 0) {
            shakeTicks--;
        }
        if (fading && fadeLevel < 8) {
            fadeLevel++;
        }
        hints[4] = player.mana >= 1000;
    }

    private int viewStart(int target, int start, int size, int view) {
        if (size <= view) {
            return start - (view - size) / 2;
        }
        if (target < start) {
            return start;
        }
        if (target > start + size - view) {
            return start + size - view;
        }
        return target;
    }

    public final void shake() {
        shakeTicks = 6;
    }

    /**
     * Darkens the view step by step until fading is cleared.
     */
    public final void startFade() {
        fading = true;
        fadePending = false;
        fadeLevel = 0;
    }

    /**
     * Looks one step ahead of the player in the key's direction. Returns true when that step goes
     * through an open door; gateId is then the door. With enter, a door into another room also
     * moves the player there: the room changes, gateId becomes the door they come out at, and the
     * game goes back to loading.
     */
    public final boolean tryStep(int key, PlayerData player, boolean enter) {
        int dx = game.isLeftKey(key) ? -1 : game.isRightKey(key) ? 1 : 0;
        int dy = game.isUpKey(key) ? -1 : game.isDownKey(key) ? 1 : 0;
        int step = Math.max(player.getMoveSpeed(), 1);
        int at = cellAt(player.anchorX + dx * step, player.anchorY + dy * step);
        int here = cellAt(player.anchorX, player.anchorY);
        if (at < 0 && here >= 0 && grid.charAt(here) >= 'A') {
            at = here; // pushing over the room's edge from a door cell
        } else if (at >= 0 && here >= 0 && grid.charAt(at) == grid.charAt(here)) {
            return false; // still in the same door, e.g. walking back in from it
        }
        if (at < 0 || grid.charAt(at) < 'A' || !doorOpen[grid.charAt(at) - 'A']) {
            return false;
        }
        gateId = grid.charAt(at) - 'A';
        if (enter && doorTargets[gateId] >= 0) {
            player.roomIndex = doorTargets[gateId];
            gateId = doorEntries[gateId];
            player.setPosition(0, 0);
            game.stateChanged = false;
        }
        return true;
    }

    public final void setDoor(int door, boolean open) {
        doorOpen[door] = open;
        rebuildTerrain();
    }

    public final void placeAtDoor(PlayerCharacter who, int door) {
        who.setPosition(doorCells[door] % cols * cell + cell / 2, doorCells[door] / cols * cell + cell / 2);
    }

    /**
     * Where the door toward room is, for a team member walking out there; the room centre if no
     * door leads there.
     */
    public final int[] roomPosition(int room) {
        for (int i = 0; i < doorTargets.length; i++) {
            if (doorTargets[i] == room && doorCells[i] >= 0) {
                return new int[]{doorCells[i] % cols * cell + cell / 2, doorCells[i] / cols * cell + cell / 2};
            }
        }
        return new int[]{bounds[0] + bounds[2] / 2, bounds[1] + bounds[3] / 2};
    }

    private int cellAt(int x, int y) {
        if (x < 0 || y < 0 || x >= cols * cell || y >= rows * cell) {
            return -1;
        }
        return y / cell * cols + x / cell;
    }

    private boolean isOpen(int x, int y) {
        int at = cellAt(x, y);
        return at >= 0 && isOpenCell(at);
    }

    private boolean isOpenCell(int at) {
        char c = grid.charAt(at);
        return c == '1' || c >= 'A' && doorOpen[c - 'A'];
    }

    private void rebuildTerrain() {
        terrain.removeAllElements();
        for (int row = 0; row < rows; row++) {
            int start = -1;
            for (int col = 0; col <= cols; col++) {
                boolean open = col < cols && isOpenCell(row * cols + col);
                if (open && start < 0) {
                    start = col;
                } else if (!open && start >= 0) {
                    terrain.addElement(new int[]{start * cell, row * cell, (col - start) * cell, cell});
                    start = -1;
                }
            }
        }
        dirty = true;
    }

    /**
     * front false: the ground (layers 0 to 2 and the signposts) around the view, redrawn into
     * background only when dirty or moved. front true: the layer drawn over the sprites.
     */
    public final void drawScene(Graphics g, PlayerData player, boolean front) {
        if (front) {
            drawTiles(g, 3, viewport[0] - camera[0], viewport[1] - camera[1], viewport);
            return;
        }
        if (shakeTicks > 0) {
            g.translate(0, shakeTicks % 2 == 0 ? 3 : -3);
        }
        if (dirty || drawnAt[0] != camera[0] || drawnAt[1] != camera[1]) {
            Graphics bg = background.getGraphics();
            bg.setColor(0);
            bg.fillRect(0, 0, viewport[2], viewport[3]);
            drawTiles(bg, 2, -camera[0], -camera[1], new int[]{0, 0, viewport[2], viewport[3]});
            Image sign = game.dialog.cursorImage;
            for (int i = 0; i < signX.length; i++) {
                int x = signX[i] - camera[0];
                int y = signY[i] - camera[1];
                if (sign != null) {
                    bg.drawImage(sign, x, y, 33);
                    y -= sign.getHeight();
                }
                GameUtils.drawShadowText(bg, signTexts[i], x, y, 33, 0, 16777215, true);
            }
            drawnAt[0] = camera[0];
            drawnAt[1] = camera[1];
            dirty = false;
        }
        g.drawImage(background, viewport[0], viewport[1], 20);
    }

    /**
     * Draws the tiles of layers up to maxLayer (or of layer 3 alone) that meet the clip box.
     */
    private void drawTiles(Graphics g, int maxLayer, int dx, int dy, int[] clip) {
        for (int i = 0; i < tilePaths.length; i++) {
            int[] tile = tileData[i];
            Image image = (Image) images.get(tilePaths[i]);
            if (image != null && (maxLayer == 3 ? tile[3] == 3 : tile[3] <= maxLayer)
                    && GameUtils.rectsOverlap(tile[1] + dx, tile[2] + dy, image.getWidth(), image.getHeight(), clip[0], clip[1], clip[2], clip[3])) {
                GameUtils.drawImageTransformed(g, image, tile[1] + dx, tile[2] + dy, 20, tile[4]);
            }
        }
    }

    /**
     * Marks over NPCs: "!" over a flagged one (a task, or someone to talk to), "?" over one to
     * hand a finished task to.
     */
    public final void drawNpcs(Graphics g) {
        for (int i = 0; i < npcs.size(); i++) {
            Behavior npc = (Behavior) npcs.elementAt(i);
            if (npc.enabled && (npc.flagged || npc.active)) {
                GameUtils.drawShadowText(g, npc.active ? "?" : "!", npc.anchorX - camera[0] + viewport[0],
                        npc.anchorY - camera[1] + viewport[1] - 56, 33, 0, 16776960, true);
            }
        }
    }

    /**
     * Draws the hero, other players, NPCs, monsters, dropped items and effects from back to front
     * (by y), shadows first. Returns the other player or NPC closest to the hero within reach,
     * or null.
     */
    public final PlayerCharacter drawAvatars(Graphics g) {
        sprites.removeAllElements();
        if (hero != null) {
            sprites.addElement(hero);
        }
        Vector[] lists = {allies, npcs, monsters, items, effects};
        for (int i = 0; i < lists.length; i++) {
            for (int j = 0; j < lists[i].size(); j++) {
                sprites.addElement(lists[i].elementAt(j));
            }
        }
        for (int i = 1; i < sprites.size(); i++) {
            Widget sprite = (Widget) sprites.elementAt(i);
            int j = i;
            while (j > 0 && ((Widget) sprites.elementAt(j - 1)).anchorY > sprite.anchorY) {
                sprites.setElementAt(sprites.elementAt(j - 1), j);
                j--;
            }
            sprites.setElementAt(sprite, j);
        }
        Image shadow = game.dialog.iconImage;
        for (int i = 0; i < sprites.size() && shadow != null; i++) {
            Widget sprite = (Widget) sprites.elementAt(i);
            if (sprite.enabled && sprite.kind >= 1 && sprite.kind <= 4) {
                g.drawImage(shadow, sprite.anchorX - camera[0] + viewport[0], sprite.anchorY - camera[1] + viewport[1], 3);
            }
        }
        for (int i = 0; i < sprites.size(); i++) {
            ((Widget) sprites.elementAt(i)).paint(g, camera, viewport, true);
        }
        PlayerCharacter near = null;
        int best = 51;
        for (int i = 0; i < sprites.size() && hero != null; i++) {
            Widget sprite = (Widget) sprites.elementAt(i);
            int dx = Math.abs(sprite.anchorX - hero.anchorX);
            int dy = Math.abs(sprite.anchorY - hero.anchorY);
            if ((sprite.kind == 2 || sprite.kind == 3) && sprite.enabled && dx <= 30 && dy <= 20 && dx + dy < best) {
                near = (PlayerCharacter) sprite;
                best = dx + dy;
            }
        }
        return near;
    }

    /**
     * A dark band over the bottom of the screen, behind the chat and dialog text.
     */
    public final void drawShade(Graphics g) {
        dim(g, 0, GameConfig.screenHeight - 76, GameConfig.screenWidth, 76, 144);
    }

    /**
     * The fade, over the view, while fading.
     */
    public final void drawFade(Graphics g) {
        if (fading) {
            dim(g, viewport[0], viewport[1], viewport[2], viewport[3], fadeLevel * 20);
        }
    }

    private static void dim(Graphics g, int x, int y, int w, int h, int alpha) {
        int[] row = new int[w];
        for (int i = 0; i < w; i++) {
            row[i] = alpha << 24;
        }
        for (int i = 0; i < h; i++) {
            g.drawRGB(row, 0, w, x, y + i, w, 1, true);
        }
    }

    /**
     * An arrow over each open door, kept at the edge of the view when the door is out of sight.
     */
    public final void drawDoorArrows(Graphics g) {
        Image arrow = game.dialog.arrowImage;
        for (int i = 0; i < doorCells.length && arrow != null; i++) {
            if (doorOpen[i] && doorCells[i] >= 0) {
                int x = doorCells[i] % cols * cell + cell / 2 - camera[0] + viewport[0];
                int y = doorCells[i] / cols * cell - camera[1] + viewport[1];
                x = Math.min(Math.max(x, viewport[0] + 10), viewport[0] + viewport[2] - 10);
                y = Math.min(Math.max(y, viewport[1] + 10), viewport[1] + viewport[3] - 10);
                g.drawImage(arrow, x, y, 3);
            }
        }
    }

    public final void drawHints(Graphics g) {
        int y = GameConfig.screenHeight - 60;
        for (int i = 0; i < hints.length; i++) {
            if (hints[i] && hintTexts[i].length() > 0) {
                GameUtils.drawShadowText(g, hintTexts[i], GameConfig.screenWidth / 2, y, 33, 0, 16776960, true);
                y -= 16;
            }
        }
    }

    /**
     * The room in the top right corner, 2 px per cell (1 for wide rooms): walkable cells, doors
     * (green open, red closed), NPCs, monsters, other players and the hero.
     */
    public final void drawMiniMap(Graphics g, boolean framed) {
        if (cols == 0) {
            return;
        }
        int scale = cols * 2 <= 80 ? 2 : 1;
        int left = GameConfig.screenWidth - 4 - cols * scale;
        int top = 4;
        if (framed) {
            g.setColor(0);
            g.fillRect(left - 2, top - 2, cols * scale + 4, rows * scale + 4);
        }
        g.setColor(8421504);
        for (int i = 0; i < terrain.size(); i++) {
            int[] rect = (int[]) terrain.elementAt(i);
            g.fillRect(left + rect[0] / cell * scale, top + rect[1] / cell * scale, rect[2] / cell * scale, scale);
        }
        for (int i = 0; i < doorCells.length; i++) {
            if (doorCells[i] >= 0) {
                g.setColor(doorOpen[i] ? 4243520 : 12599360);
                g.fillRect(left + doorCells[i] % cols * scale, top + doorCells[i] / cols * scale, scale, scale);
            }
        }
        Vector[] lists = {npcs, monsters, allies};
        int[] colors = {16776960, 16711680, 4227327};
        for (int i = 0; i < lists.length; i++) {
            g.setColor(colors[i]);
            for (int j = 0; j < lists[i].size(); j++) {
                PlayerCharacter who = (PlayerCharacter) lists[i].elementAt(j);
                if (who.enabled && !who.dead) {
                    g.fillRect(left + who.anchorX / cell * scale, top + who.anchorY / cell * scale, scale, scale);
                }
            }
        }
        if (hero != null) {
            g.setColor(16777215);
            g.fillRect(left + hero.anchorX / cell * scale - 1, top + hero.anchorY / cell * scale - 1, scale + 2, scale + 2);
        }
    }

    /**
     * Filled pixels of a bar width wide for value of max, kept within 0..width. max must be above 0.
     */
    public static final int barLength(int value, int max, int width) {
        int length = value * width / max;
        return length < 0 ? 0 : length > width ? width : length;
    }

    /**
     * The glow of the player's weapon level, drawn with the effect sprite fx at x, y.
     */
    public static final void drawPlayerEffect(Graphics g, PlayerData player, int x, int y, boolean flip, PlayerCharacter fx, int[] camera, int[] offset) {
        drawPlayerEffect(g, player, player.weaponLevel, x, y, flip, fx, camera, offset);
    }

    /**
     * Effect effect (an item's look, such as the talisman) of fx on the player at x, y; 0 draws
     * nothing. flip mirrors it against the player's facing.
     */
    public static final void drawPlayerEffect(Graphics g, PlayerData player, int effect, int x, int y, boolean flip, PlayerCharacter fx, int[] camera, int[] offset) {
        drawEffect(g, fx, effect, x, y, player.facingLeft != flip, camera, offset);
    }

    /**
     * The auras behind a fighter: effect i + 1 of fx for each active status slots[i]. The look
     * (appearance) goes in front, by drawFront.
     */
    public static final void drawBehind(Graphics g, PlayerCharacter who, int x, int y, int[] slots, int appearance, boolean flip, PlayerCharacter fx, int[] camera, int[] offset) {
        for (int i = 0; i < slots.length; i++) {
            if (who.statSlots[slots[i]].active != 0) {
                drawEffect(g, fx, i + 1, x, y, who.facingLeft != flip, camera, offset);
            }
        }
    }

    /**
     * The fighter's look, effect appearance of fx, in front of it.
     */
    public static final void drawFront(Graphics g, PlayerCharacter who, int x, int y, int appearance, PlayerCharacter fx, int[] camera, int[] offset) {
        drawEffect(g, fx, appearance, x, y, who.facingLeft, camera, offset);
    }

    private static void drawEffect(Graphics g, PlayerCharacter fx, int effect, int x, int y, boolean left, int[] camera, int[] offset) {
        if (effect > 0 && fx != null && fx.actionFrames != null) {
            fx.action = effect % fx.actionFrames.length;
            fx.facingLeft = left;
            fx.setPosition(x, y);
            fx.paint(g, camera, offset, true);
        }
    }
}
