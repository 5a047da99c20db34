package ishell.plugins.seraerial.otap;

/**
 * Up to 64 bytes of the image and the flash address they go to. Packets are ordered by address.
 */
public class OtapPacket implements Comparable<OtapPacket> {

	/** Most data bytes in one packet */
	static final int MAX_DATA = 64;

	private int chunkNumber = 0;

	private int index = 0;

	private int address = 0;

	private byte[] data = null;

	OtapPacket(int address, byte[] data) {
		this.address = address;
		this.data = data;
	}

	public int compareTo(OtapPacket packet) {
		return Integer.compare(address, packet.address);
	}

	public int getChunkNumber() {
		return chunkNumber;
	}

	public void setChunkNumber(int chunkNumber) {
		this.chunkNumber = chunkNumber;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getAddress() {
		return address;
	}

	public byte[] getData() {
		return data;
	}

	public String toString() {
		return "OtapPacket[chunk " + chunkNumber + ", index " + index + ", address " + address + ", " + data.length + " bytes]";
	}
}
