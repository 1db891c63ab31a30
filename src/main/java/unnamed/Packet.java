package unnamed;

/**
 * A packet received from the server, or joined from its parts: the frame's size, part count, part
 * index and type, and its body.
 */
public final class Packet {
    public int size;
    public byte count;
    public byte index;
    public int type;
    public byte[] body;

    public Packet(int size, byte count, byte index, int type, byte[] body) {
        this.size = size;
        this.count = count;
        this.index = index;
        this.type = type;
        this.body = body;
    }
}
