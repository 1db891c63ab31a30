package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.Vector;

import main.GameMIDlet;

/**
 * Thread started by the constructor that writes queued packets one at a time. While waitForReply
 * is set, it waits for onAck after each packet unless the type is in ackTypes.
 */
public final class PacketSender extends Thread {

    /**
     * A packet type and its content waiting in the queue.
     */
    public static final class QueuedPacket {
        public int type = 0;
        public String text = "";

        QueuedPacket(int type, String text) {
            this.type = type;
            this.text = text;
        }
    }

    private OutputStream out;
    private ByteArrayOutputStream buffer;
    private boolean stopped;
    private byte[] frame;
    public Vector queue;
    private DataOutputStream dataOut;
    private NetworkConnection session;
    /**
     * Type of the packet currently being sent
     */
    public int currentType;
    /**
     * When this is true, we are ready to send a new packet in the queue. False
     * otherwise (we must wait for return acknowledgement from the server)
     */
    public boolean readyToSend;
    /**
     * Packet types after which the next packet may be sent without waiting for a reply
     */
    public final int[] ackTypes;
    /**
     * Time counter since the last send, checked against the timeout
     */
    public int waitTicks;
    /**
     * True when time is up
     */
    public boolean timedOut;
    /**
     * The packet sent last
     */
    public QueuedPacket current;
    private boolean waitForReply;
    /**
     * Server id, written as the first byte of each packet
     */
    public int serverId;

    public PacketSender(NetworkConnection comm, OutputStream output) {
        queue = new Vector();
        currentType = 0;
        readyToSend = true;
        ackTypes = new int[]{215, 382, 383, 321, 358, 23, 8, 53, 9, 77, 187, 57, 191, 24, 63};
        waitTicks = 0;
        timedOut = false;
        current = null;
        waitForReply = true;
        serverId = 1;
        session = comm;
        out = output;
        buffer = new ByteArrayOutputStream();
        dataOut = new DataOutputStream(buffer);
        GameUtils.logMessage("SEND OPEN");
        start();
    }

    /**
     * Converts an integer to a sequence of bytes
     *
     * @param value an integer to convert
     * @return the converted byte sequence
     */
    private byte[] intToBytes(int value) {
        // Big-endian: 0x01020304 gives {1, 2, 3, 4}.
        byte[] bytes = new byte[4];
        for (int i = 0; i < 4; i++) {
            bytes[i] = (byte) (value >> 24 - i * 8);
        }
        return bytes;
    }

    /**
     * Adds a packet type and its content to the send queue.
     *
     * @param packetType the packet type
     * @param content the content of the packet
     */
    public final void enqueue(int packetType, String content) {
        Object obj = new QueuedPacket(packetType, content);
        queue.addElement(obj);
    }

    /**
     * Builds the byte frame of a packet, ready for writing to the OutputStream
     *
     * @param type the packet type
     * @param text the data to be sent
     */
    private byte[] encodePacket(int type, String text) {
        byte[] frame = (byte[]) null;
        try {
            byte[] data = text.getBytes("UTF-8");
            // Frame layout: serverId, length byte (8 + payload bytes), 0, 1, four type bytes, then
            // the payload. writeByte keeps the low 8 bits, so a 250-byte payload gives 258,
            // written as 2.
            dataOut.writeByte(serverId);
            dataOut.writeByte(8 + data.length);
            dataOut.writeByte(0);
            dataOut.writeByte(1);
            dataOut.write(intToBytes(type));
            dataOut.write(data);
            boolean flag = true;
            // Types listed in session.unloggedTypes are not logged.
            for (int i = 0; i < session.unloggedTypes.length; i++) {
                if (session.unloggedTypes[i] != type) {
                    continue;
                }
                flag = false;
                break;
            }

            if (flag) {
                GameUtils.logMessage(new StringBuffer("->SEND TYPE:").append(type).append(" SERVER:").append(serverId).append(" SIZE:").append(8 + data.length).append(" CONTENT:").append(text).toString());
            }
            frame = buffer.toByteArray();
            // The shared buffer is reset after each frame so the next frame starts empty.
            buffer.reset();
            dataOut.flush();
            return frame;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return frame;
    }

    /**
     * Polls every millisecond. Any exception stops the thread and sends the main screen back.
     */
    public final void run() {
        while (!stopped) {
            try {
                flushQueue();
                sleep(1L);
            } catch (Exception exception) {
                stopped = true;
                exception.printStackTrace();
                GameMIDlet.getInstance().engine.mainScreen.onDisconnect();
            }
        }
    }

    /**
     * Sets whether each sent packet waits for a reply before the next one is sent
     *
     * @param val
     */
    public final void setWaiting(boolean val) {
        waitForReply = val;
        if (!val) {
            readyToSend = true;
        }
    }

    public final void flushQueue() {
        try {
            // The packet leaves the queue only after a successful write.
            if (queue.size() > 0 && readyToSend) {
                if (waitForReply) {
                    readyToSend = false;
                }
                QueuedPacket msg = (QueuedPacket) queue.firstElement();
                current = msg;
                currentType = msg.type;
                frame = encodePacket(msg.type, msg.text);
                out.write(frame);
                out.flush();
                waitTicks = 0;
                timedOut = false;
                queue.removeElementAt(0);
                GameCanvas.blueFlash = true;
                for (int i = 0; i < ackTypes.length; i++) {
                    if (currentType == ackTypes[i]) {
                        readyToSend = true;
                        timedOut = false;
                        break;
                    }
                }

            }
            // Fires once per timeout. If the last packet's type is in session.resendTypes, it is
            // queued again at the tail. Either way the next packet may be sent.
            if (waitTicks > 30000 && !timedOut) {
                timedOut = true;
                waitTicks = 0;
                if (current != null) {
                    boolean flag = true;
                    for (int i = 0; i < session.resendTypes.length; i++) {
                        if (session.resendTypes[i] != current.type) {
                            continue;
                        }
                        flag = false;
                        break;
                    }

                    if (!flag) {
                        timedOut = false;
                        queue.addElement(current);
                        readyToSend = true;
                    } else {
                        readyToSend = true;
                    }
                }
            }
        } catch (Exception exception) {
            stopped = true;
            exception.printStackTrace();
            GameMIDlet.getInstance().engine.mainScreen.onDisconnect();
        }
    }

    public final void shutdown() {
        stopped = true;
    }

    /**
     * The queue is unblocked when the reply type matches the packet sent, or when that type needs
     * no reply.
     */
    public final void onAck(int response) {
        for (int i = 0; i < ackTypes.length; i++) {
            if (currentType == ackTypes[i]) {
                readyToSend = true;
                timedOut = false;
                break;
            }
        }
        if (response == currentType) {
            readyToSend = true;
            timedOut = false;
            return;
        }
    }
}
