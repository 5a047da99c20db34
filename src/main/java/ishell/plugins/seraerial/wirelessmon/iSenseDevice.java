package ishell.plugins.seraerial.wirelessmon;

import ishell.plugins.seraerial.SerAerialPacket;
import ishell.util.Logging;
import ishell.util.TimeDiff;

import java.util.Collection;
import java.util.LinkedList;

import org.apache.log4j.Category;

/**
 * Statistical Information about a iSense device
 * 
 */
public class iSenseDevice {

	private static Category log = Logging.get(iSenseDevice.class);
	
	/** Id of the device */
	private int id = 0;
	
	/** Maximum number of packets to keep in memory */
	private final static int MAX_PACKETS_IN_Q = 500;
	
	/** Interval between two removals of aged packets */
	private final static int HOUSEKEEPING_INTERVAL_SECS = 20;
	
	/** Time stamp with the last reception */
	private TimeDiff lastReception = new TimeDiff();
	
	/** Time since last house keeping */
	private TimeDiff lastHousekeeping = new TimeDiff();
	
	/** Collection of stored packets */
	private LinkedList<SerAerialPacket> emittedPackets = new LinkedList<SerAerialPacket>();
	
	/**
	 * Constructor
	 * 
	 * @param id
	 */
	public iSenseDevice(int id) {
		this(id, MAX_PACKETS_IN_Q);
	}
	
	/**
	 * Constructor
	 * 
	 * @param id
	 * @param maxQueueSize Unused
	 */
	public iSenseDevice(int id, int maxQueueSize) {
		this.id = id;
	}
	
	/**
	 * Ensure sanity of packet queues
	 */
	private void performHousekeeping() {
		
		/* Discard oldest packets */
		while (emittedPackets.size() > MAX_PACKETS_IN_Q)
			emittedPackets.removeFirst();
		
		/* Remove packets which are too old */
		if (lastHousekeeping.s() > HOUSEKEEPING_INTERVAL_SECS) {
			// Survivors are copied into a new list. A collection obtained earlier from
			// getEmittedPackets() stays the old list and does not see this removal.
			LinkedList<SerAerialPacket> fresh = new LinkedList<SerAerialPacket>();
			for (SerAerialPacket p : emittedPackets) {
				// Inclusive limit: a packet exactly 240 s old is kept.
				if (p.getTimeDiff().s() <= PluginWirelessMonitor.MAX_PACKET_AGE_SECS) {
					fresh.addLast(p);
				}				
			}
			log.debug("Houskeeping: Removed " + (emittedPackets.size() - fresh.size())+ " packets due to age");
			lastHousekeeping.touch();
			emittedPackets = fresh;
		}
		
	}
	
	/**
	 * Upon reception of a packet for this device
	 * 
	 * @param p
	 */
	public void notifyReception(SerAerialPacket p) {

		/* House keeping tasks */
		performHousekeeping();
		
		/* Store in packet history */
		emittedPackets.addLast(p);
		
		lastReception.touch();
		
	}

	/**
	 * Get collection of packets emitted by this transmitter
	 * 
	 * @return
	 */
	public Collection<SerAerialPacket> getEmittedPackets() {
		return emittedPackets;
	}

	public int getId() {
		return id;
	}

	/**
	 * Milliseconds since the last packet, or since construction if none has arrived yet.
	 */
	public long getLastReceptionInMillisToNow() {
		return lastReception.ms();
	}
	
}
