/*
 * Reads framed packets from an input stream on a background loop started by the constructor on a
 * new Thread that wraps this object. Each header is parsed into the packet fields, then the body
 * is read. Single-part packets are dispatched at once; multi-part ones are buffered by type in
 * pendingPackets until complete. Each dispatch goes to the connection, the key handler and the
 * current screen, in that order. Any exception while running stops the loop and reports a
 * disconnect.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import main.GameMIDlet;

/**
 * Reads framed packets. The 10-byte header is size (4, big-endian, counting the header), part
 * index (1), part count (1) and type (4), the order PacketSender writes index 0, count 1, type.
 */
public final class PacketReader extends Thread {
	private InputStream input;
	private boolean stopped;
	private Hashtable pendingPackets;
	private int packetSize;
	private byte packetIndex;
	private byte packetCount;
	private int packetType;
	private NetworkConnection connection;

	public PacketReader(NetworkConnection connection, InputStream input) {
		this.connection = connection;
		this.pendingPackets = new Hashtable();
		GameUtils.logMessage("RECEIVE OPEN");
		this.input = input;
		(new Thread(this)).start();
	}

	public final void run() {
		while (!this.stopped) {
			try {
				byte[] bytes;
				(bytes = new byte[4])[0] = (byte) this.input.read();
				bytes[1] = (byte) this.input.read();
				bytes[2] = (byte) this.input.read();
				bytes[3] = (byte) this.input.read();
				// Each header byte comes from its own read() call; readInt joins them, so the size
				// bytes 00 00 01 04 give 260, which means a 250-byte body.
				this.packetSize = this.readInt(bytes);
				this.packetIndex = (byte) this.input.read();
				this.packetCount = (byte) this.input.read();
				(bytes = new byte[4])[0] = (byte) this.input.read();
				bytes[1] = (byte) this.input.read();
				bytes[2] = (byte) this.input.read();
				bytes[3] = (byte) this.input.read();
				this.packetType = this.readInt(bytes);
				// the size includes the 10 header bytes
				if (this.packetSize < 10) {
					// The throw lands in the catch below, so a malformed size ends the reader just
					// like a lost connection.
					throw new IOException("bad packet size " + this.packetSize);
				}
				int remaining = this.packetSize - 10;
				// the body may arrive in several chunks; the buffer grows with what has arrived
				ByteArrayOutputStream body = new ByteArrayOutputStream(Math.min(remaining, 1024));
				byte[] chunk = new byte[Math.min(remaining, 1024)];
				// read may return fewer bytes than asked for, so the loop repeats until the
				// declared length has arrived; a zero-length body skips the loop and yields an
				// empty array.
				while (remaining > 0) {
					int count = this.input.read(chunk, 0, Math.min(chunk.length, remaining));
					if (count < 0) {
						break;
					}
					body.write(chunk, 0, count);
					remaining -= count;
				}
				bytes = body.toByteArray();
				Packet packet = new Packet(this.packetSize, this.packetCount,
						this.packetIndex, this.packetType, bytes);
				boolean logged = true;

				// Types listed in unloggedTypes are not logged.
				for (int i = 0; i < this.connection.unloggedTypes.length; ++i) {
					if (this.connection.unloggedTypes[i] == packet.type) {
						logged = false;
						break;
					}
				}

				if (logged) {
					GameUtils.logMessage("<-RECE TYPE:" + packet.type + " INDEX:"
							+ packet.index + "/" + packet.count + " SIZE:"
							+ packet.size);
				}

				GameCanvas.yellowFlash = true;
				if (packet.count == 1) {
					if (logged) {
						GameUtils.logMessage("CONTENT:"
								+ new String(bytes, "UTF-8"));
					}

					this.dispatch(packet);
				} else {
					// multi-part packets are joined until the last part arrives
					Integer key = new Integer(packet.type);
					// With count 3, part 0 is stored, part 1 is appended, and part 2 makes index
					// equal count - 1, so the joined body is dispatched and the entry removed. The
					// first part seen for a type is stored whatever its index.
					if (this.pendingPackets.containsKey(key)) {
						Packet pending;
						byte[] joined = new byte[(pending = (Packet) this.pendingPackets
								.get(key)).body.length
								+ packet.body.length];
						System.arraycopy(pending.body, 0, joined, 0,
								pending.body.length);
						System.arraycopy(packet.body, 0, joined, pending.body.length,
								packet.body.length);
						pending.body = joined;
						pending.index = packet.index;
						if (pending.index == pending.count - 1) {
							if (logged) {
								GameUtils.logMessage("Unite Pack Type:"
										+ pending.type + " Body Length:"
										+ pending.body.length);
								GameUtils.logMessage("CONTENT:"
										+ new String(pending.body, "UTF-8"));
							}

							this.dispatch(pending);
							this.pendingPackets.remove(key);
						}
					} else {
						this.pendingPackets.put(key, packet);
					}
				}

				Thread.sleep(1L);
			} catch (Exception e) {
				// After shutdown the flag is already set, so a failing read ends the loop quietly
				// and no disconnect is reported.
				if (!this.stopped) {
					this.stopped = true;
					e.printStackTrace();
					GameMIDlet.getInstance().engine.mainScreen.onDisconnect();
				}
			}
		}

	}

	// big-endian 32-bit integer
	private int readInt(byte[] bytes) {
		if (bytes == null) {
			return -1;
		} else {
			int value = 0;

			for (int i = 0; i < 4; ++i) {
				// The & 255 stops sign extension; without it, a byte such as 0x80 would set all
				// the higher bits.
				value = value << 8 | bytes[i] & 255;
			}

			return value;
		}
	}

	public final void dispatch(Packet packet) {
		this.connection.onPacketReceived(packet.type);
		GameMIDlet.getInstance().engine.keyHandler.handlePacket(packet);
		GameMIDlet.getInstance().engine.currentScreen.handlePacket(packet);
	}

	public final void shutdown() {
		this.stopped = true;
	}
}
