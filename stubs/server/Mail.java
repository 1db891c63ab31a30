/*
 * A plain stand-in for the game's server, which is not rebuilt here: a mail in a role's inbox.
 */
package server;

/** A mail: its sender (a 6-char role key, or 管理员 for the server's own mail) and attachments. */
class Mail {
    static final String SYSTEM_SENDER = "管理员";

    final int id;
    final String from;
    final int fromLevel;
    final String text;
    int copper, fee;
    Item item; // null: no item
    boolean read;

    Mail(int id, String from, int fromLevel, String text, int copper, int fee, Item item) {
        this.id = id;
        this.from = from;
        this.fromLevel = fromLevel;
        this.text = text;
        this.copper = copper;
        this.fee = fee;
        this.item = item;
    }

    /** Reply 373: sender level|sender|text|copper|COD fee|item type|item name|quantity. */
    String detail() {
        int type = item == null ? 0 : item.type;
        Object[] row = ItemTable.row(type);
        return fromLevel + "|" + from + "|" + text + "|" + copper + "|" + fee + "|" + type + "|"
            + (row == null ? "" : row[1]) + "|" + (item == null ? 0 : item.count);
    }
}
