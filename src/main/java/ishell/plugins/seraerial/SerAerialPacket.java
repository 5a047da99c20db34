package ishell.plugins.seraerial;

import ishell.util.TimeDiff;

/**
 * A radio packet sent or received through the node. On the serial line it is the payload of a
 * packet of type 2: kind(1) src(2) dest(2) lqi(1) tries(1) opts(1) len(1) content(len), 16-bit
 * values big-endian. Destination 0xFFFF is broadcast.
 */
public class SerAerialPacket {

	/** Data: to be transmitted by the node, or received by it over the air */
	static final int KIND_DATA = 0;

	/** The node's confirm of a transmission */
	static final int KIND_CONFIRM = 1;

	static final int HEADER_LENGTH = 9;

	private int kind = KIND_DATA;
	private int src = 0;
	private int dest = 0;
	private int lqi = 0;
	private int tries = 0;
	private int opts = 0;
	private int len = 0;
	private byte[] content = new byte[0];

	/** Started when the packet was made */
	private TimeDiff timeDiff = new TimeDiff();

	public SerAerialPacket() {
	}

	/**
	 * Reads a packet from the payload of a type-2 packet.
	 * 
	 * @throws IllegalArgumentException if the payload is shorter than its header says
	 */
	SerAerialPacket(byte[] payload) {
		if (payload.length < HEADER_LENGTH)
			throw new IllegalArgumentException("SerAerial payload too short: " + payload.length + " bytes");
		kind = payload[0] & 0xFF;
		src = ((payload[1] & 0xFF) << 8) | (payload[2] & 0xFF);
		dest = ((payload[3] & 0xFF) << 8) | (payload[4] & 0xFF);
		lqi = payload[5] & 0xFF;
		tries = payload[6] & 0xFF;
		opts = payload[7] & 0xFF;
		len = payload[8] & 0xFF;
		if (payload.length < HEADER_LENGTH + len)
			throw new IllegalArgumentException("SerAerial content too short: " + (payload.length - HEADER_LENGTH) + " of " + len + " bytes");
		content = new byte[len];
		System.arraycopy(payload, HEADER_LENGTH, content, 0, len);
	}

	/**
	 * The payload of the type-2 packet that makes the node transmit this packet.
	 */
	byte[] toPayload() {
		byte[] payload = new byte[HEADER_LENGTH + content.length];
		payload[0] = (byte) KIND_DATA;
		payload[1] = (byte) (src >> 8);
		payload[2] = (byte) src;
		payload[3] = (byte) (dest >> 8);
		payload[4] = (byte) dest;
		payload[8] = (byte) content.length;
		System.arraycopy(content, 0, payload, HEADER_LENGTH, content.length);
		return payload;
	}

	boolean isConfirm() {
		return kind == KIND_CONFIRM;
	}

	public int getSrc() {
		return src;
	}

	public void setSrc(int src) {
		this.src = src;
	}

	public int getDest() {
		return dest;
	}

	public void setDest(int dest) {
		this.dest = dest;
	}

	public int getLen() {
		return len;
	}

	public void setLen(int len) {
		this.len = len;
	}

	public byte[] getContent() {
		return content;
	}

	/**
	 * Sets the content and its length.
	 */
	public void setContent(byte[] content) {
		this.content = content;
		this.len = content.length;
	}

	public int getLqi() {
		return lqi;
	}

	public int getTries() {
		return tries;
	}

	public int getOpts() {
		return opts;
	}

	public TimeDiff getTimeDiff() {
		return timeDiff;
	}

	public String toString() {
		return "SerAerialPacket[" + (isConfirm() ? "confirm" : "data") + ", src " + src + ", dest " + dest + ", lqi " + lqi
				+ ", tries " + tries + ", opts " + opts + ", len " + len + "]";
	}
}
