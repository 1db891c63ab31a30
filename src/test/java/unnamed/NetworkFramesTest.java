/*
 * Runs NetworkConnection against a loopback ServerSocket that stands in for the server. Each test
 * gets a freshly accepted connection and a Recorder as the engine's current screen, which captures
 * what the reader dispatches; close restores the old screen and shuts both ends. answer writes
 * server frames and readFrame parses client frames, so the tests can check split replies, the
 * client's frame layout, reconnecting and the queue's release on timeouts.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Graphics;

import main.GameMIDlet;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The client's connection to a loopback peer that plays the server: frames both ways, parts
 * joined, and the send queue's reply wait.
 */
public class NetworkFramesTest {
    private static final String CHINESE = "SYSTEM\u4e2d\u6587\u6d88\u606f";

    /** Stands in for the current screen to see what the reader dispatches. */
    static final class Recorder extends BaseScreen {
        final java.util.List<Packet> packets = new java.util.ArrayList<Packet>();

        public void onShow() {}
        public void paint(Graphics graphics) {}
        public void update() {}
        public synchronized void handlePacket(Packet packet) {
            packets.add(packet);
            notifyAll();
        }

        /**
         * Waits up to 5 s in 100 ms slices, woken early by handlePacket's notifyAll, and returns
         * the first packet without removing it, or null if none came.
         */
        synchronized Packet next() throws InterruptedException {
            long end = System.currentTimeMillis() + 5000;
            while (packets.isEmpty() && System.currentTimeMillis() < end) {
                wait(100);
            }
            return packets.isEmpty() ? null : packets.get(0);
        }

        synchronized int count() {
            return packets.size();
        }
    }

    private ServerSocket server;
    private Socket peer;
    private DataInputStream fromClient;
    private DataOutputStream toClient;
    private NetworkConnection connection;
    private Recorder screen;
    private BaseScreen shown;

    @BeforeClass
    public static void startMidlet() throws Exception {
        GameDriver.start();
    }

    @Before
    public void connect() throws Exception {
        // Port 0 takes any free port, and backlog 1 holds the client's single connection until
        // accept.
        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        connection = new NetworkConnection();
        connection.connect("socket://127.0.0.1:" + server.getLocalPort());
        peer = server.accept();
        // A missing frame then fails readFrame after 5 s instead of hanging the test.
        peer.setSoTimeout(5000);
        fromClient = new DataInputStream(peer.getInputStream());
        toClient = new DataOutputStream(peer.getOutputStream());
        GameCanvas engine = GameMIDlet.getInstance().engine;
        shown = engine.currentScreen;
        screen = new Recorder();
        engine.currentScreen = screen;
    }

    @After
    public void close() throws Exception {
        GameMIDlet.getInstance().engine.currentScreen = shown;
        connection.disconnect();
        peer.close();
        server.close();
    }

    /** A server frame: size (10 + body), part index, part count, type, body. */
    private void answer(int index, int count, int type, byte[] body, int from, int to)
            throws IOException {
        // The size counts the body plus 10; for the 18-byte CHINESE body sent whole, that is 28.
        toClient.writeInt(10 + to - from);
        toClient.writeByte(index);
        toClient.writeByte(count);
        toClient.writeInt(type);
        toClient.write(body, from, to - from);
        toClient.flush();
    }

    /** Reads one client frame, checks its header and returns its body; the type goes to type[0]. */
    private byte[] readFrame(int[] type) throws IOException {
        assertEquals(1, fromClient.readUnsignedByte()); // serverId
        int length = fromClient.readUnsignedByte();
        assertEquals(0, fromClient.readByte());
        assertEquals(1, fromClient.readByte());
        type[0] = fromClient.readInt();
        // The length byte counts the body plus 8, so an 18-byte body arrives with length 26; read
        // unsigned, it goes up to 255.
        byte[] body = new byte[length - 8];
        fromClient.readFully(body);
        return body;
    }

    @Test
    public void replySplitIntoPartsIsJoinedAndDispatchedOnce() throws Exception {
        byte[] body = CHINESE.getBytes("UTF-8");
        // the cut falls inside a three-byte character
        answer(0, 2, 999, body, 0, 7);
        // The first part carries bytes 0 to 6 and ends inside the first Chinese character (bytes 6
        // to 8), so the text matches only if the bytes are joined before decoding.
        answer(1, 2, 999, body, 7, body.length);

        Packet packet = screen.next();
        assertEquals(999, packet.type);
        assertEquals(CHINESE, new String(packet.body, "UTF-8"));
        // Gives a second dispatch time to arrive, so a count of 1 shows the two parts produced one
        // packet.
        Thread.sleep(200);
        assertEquals(1, screen.count());
    }

    @Test
    public void frameWrittenBySenderReadsBackWithTypeAndBody() throws Exception {
        connection.sendPacket(999, CHINESE);
        int[] type = new int[1];
        byte[] body = readFrame(type);
        assertEquals(999, type[0]);
        assertEquals(CHINESE, new String(body, "UTF-8"));
        // Until the reply comes, readyToSend stays false; the answer below, with the same type,
        // sets it back to true.
        assertFalse(connection.writer.readyToSend);

        answer(0, 1, type[0], body, 0, body.length);
        Packet packet = screen.next();
        assertEquals(999, packet.type);
        assertEquals(CHINESE, new String(packet.body, "UTF-8"));
        assertTrue(connection.writer.readyToSend);
    }

    @Test
    public void connectingToAnotherServerClosesTheOldConnection() throws Exception {
        ServerSocket other = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        try {
            connection.connect("socket://127.0.0.1:" + other.getLocalPort());
            other.accept().close();
            // -1 is end of stream: the first peer sees its socket closed by the client.
            assertEquals(-1, peer.getInputStream().read());
        } finally {
            other.close();
        }
    }

    @Test
    public void unansweredRequestsReleaseTheQueueOnEachTimeout() throws Exception {
        connection.sendPacket(997, "");
        connection.sendPacket(998, "");
        connection.sendPacket(999, "");
        int[] type = new int[1];
        for (int sent = 997; sent <= 999; sent++) {
            readFrame(type);
            assertEquals(sent, type[0]);
            // Waits until the writer has taken this request off the queue (2 left after 997, down
            // to 0 after 999), so the raised waitTicks applies to the request just sent.
            while (connection.writer.queue.size() > 999 - sent) {
                Thread.sleep(5);
            }
            // what GameCanvas.tickTimeout adds up while no reply comes
            connection.writer.waitTicks = 30001;
        }
    }
}
