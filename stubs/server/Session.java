/*
 * A plain stand-in for the game's server, which is not rebuilt here: one client's connection.
 */
package server;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Reads the client's frames as PacketSender writes them: [server id][(8+n)&0xFF][0][1][type int]
 * [n bytes UTF-8, the first 6 chars the sender tag]. Answers in the frames PacketReader reads:
 * [10+n int][part index 0][part count 1][type int][n bytes UTF-8, a 6-char header first].
 */
class Session extends Thread {
    final GameServer server;
    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;
    Account account;
    Role role;
    long enteredAt;
    /** Set when a role is chosen (5): the first city room it enters then sends the system line (306). */
    boolean entering;
    /**
     * Each request is answered after this delay, as over a network: screens send a request and
     * then put up their 连接中 popup (MailScreen.showPage, SocialScreen, ...), which the reply
     * takes down; a reply read on the client's reader thread before the popup is up leaves it up.
     */
    static final int LATENCY_MS = 80;
    /** Set by the gold shop's list (73), cleared by an NPC shop's (31): the shop a 51 buys from. */
    boolean goldShop;
    /** The NPC whose shop (31) was opened last, and when the player was last healed (65). */
    String shop = "";
    long healedAt;

    Session(GameServer server, Socket socket) throws IOException {
        this.server = server;
        this.socket = socket;
        in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        out = new DataOutputStream(socket.getOutputStream());
        setDaemon(true);
    }

    public void run() {
        try {
            while (true) {
                if (in.read() < 0) {
                    break; // the server id byte; end of stream
                }
                int length = in.readUnsignedByte();
                in.readUnsignedByte(); // part index
                in.readUnsignedByte(); // part count
                int type = in.readInt();
                String text = new String(readPayload((length - 8) & 0xFF), StandardCharsets.UTF_8);
                String body = text.length() >= 6 ? text.substring(6) : "";
                if (GameServer.verbose) {
                    System.out.println("<- " + type + " " + text);
                }
                try {
                    Thread.sleep(LATENCY_MS); // a network's round trip, see LATENCY_MS
                } catch (InterruptedException e) {
                    break;
                }
                server.dispatch(this, type, body);
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            server.closed(this);
            close();
        }
    }

    /**
     * The length byte keeps only the low 8 bits, so a payload of 248 bytes or more is longer than
     * it says. The payload goes on by 256 bytes while the bytes that follow are not a frame start
     * (a frame has 0, 1 at offsets 2 and 3; UTF-8 text never holds a 0 byte).
     */
    private byte[] readPayload(int n) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] part = new byte[n];
        in.readFully(part);
        buffer.write(part);
        while (in.available() > 0) {
            in.mark(4);
            byte[] next = new byte[4];
            in.readFully(next);
            in.reset();
            if (next[2] == 0 && next[3] == 1) {
                break;
            }
            part = new byte[256];
            in.readFully(part);
            buffer.write(part);
        }
        return buffer.toByteArray();
    }

    /** A reply from the server: the header is "SYSTEM". */
    void reply(int type, String body) {
        send(type, "SYSTEM", body);
    }

    /** A frame whose 6-char header names its sender (a padded role name or "SYSTEM"). */
    synchronized void send(int type, String header, String body) {
        try {
            byte[] bytes = (header + body).getBytes(StandardCharsets.UTF_8);
            out.writeInt(10 + bytes.length);
            out.writeByte(0);
            out.writeByte(1);
            out.writeInt(type);
            out.write(bytes);
            out.flush();
            if (GameServer.verbose) {
                System.out.println("-> " + type + " " + header + body);
            }
        } catch (IOException e) {
            close(); // the reader thread then ends the session
        }
    }

    void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
