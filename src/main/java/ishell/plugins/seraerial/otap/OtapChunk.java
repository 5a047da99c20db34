package ishell.plugins.seraerial.otap;

import ishell.util.Logging;

import java.util.Collection;
import java.util.TreeSet;

import org.apache.log4j.Category;

public class OtapChunk implements Comparable<OtapChunk> {

	protected static Category log = Logging.get(OtapChunk.class);
		
	private int chunkNumber = 0;
	
	private int chunkIndex = 0;
	
	private TreeSet<OtapPacket> packets = new TreeSet<OtapPacket>();

	OtapChunk ( int chunkNumber ) {
		this.chunkNumber = chunkNumber;
	}
	
	public int compareTo( OtapChunk chunk ) {
		if ( chunk == null ) {
			return 1;
		} else if ( chunk == this) {
			return 0;
		} 
		return getChunkNumber() - chunk.getChunkNumber();
	}
	
	public boolean addPacket ( OtapPacket packet ) {
		// Duplicates are judged by the packet's compareTo, as TreeSet uses it. A rejected packet
		// keeps its numbers and uses no index, so accepted packets get 0, 1, 2 in order.
		if ( packets.contains(packet)) {
			log.warn("Skipping packet "+packet);
			return false;
		}
		packet.setChunkNumber(chunkNumber);
		packet.setIndex(chunkIndex++);
		packets.add(packet);
		return true;
	}
	
	/**
	 * Return a packet of the given index.
	 * The result is null in case the chunk does not contain the searched packet
	 * @param index the index of the packet within this chunk
	 * @return A <code>OtapPacket</code> containing the requested info.
	 */
	public OtapPacket getPacketByIndex ( int index ) {
		// Linear scan, so each lookup costs time proportional to the packet count.
		for ( OtapPacket packet : packets ) {
			if ( packet.getIndex() == index ) {
				return packet;
			}
		}
		return null;
	}
	
	public int getChunkNumber() {
		return chunkNumber;
	}
	
	public Collection<OtapPacket> getPackets() {
		// Returns the live set; packets added through it get no index.
		return packets;
	}
	
	public int getPacketCount() {
		return packets.size();
	}

}
