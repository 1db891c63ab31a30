/*
 * A plain stand-in for the game's server, which is not rebuilt here: an item a role holds.
 */
package server;

/** One stack in an item list; type 0 is an empty equipment slot. */
class Item {
    int type;
    int level; // enhancement level (the record's durability field)
    int count;
    int bind;

    Item(int type, int count) {
        this.type = type;
        this.count = count;
    }

    /** The 9-char record of reply 321: type (4), level (2), count (2), bind (1). */
    String record() {
        return String.format("%04d%02d%02d%d", type, level, count, bind);
    }
}
