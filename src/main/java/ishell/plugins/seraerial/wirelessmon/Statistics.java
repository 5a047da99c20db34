/*
 * Keeps one record per packet source: rx() looks up or lazily creates the record for the packet's
 * source and passes the packet on, and getDevices() returns a fresh copy ordered by id.
 */
package ishell.plugins.seraerial.wirelessmon;

import ishell.plugins.seraerial.SerAerialPacket;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.TreeSet;

public class Statistics {

	/*
	 * Transmitter Statistics
	 */
	/** Collection of all devices seen so far */
	private HashMap<Integer, iSenseDevice> devices = new HashMap<Integer, iSenseDevice>();
	
	public Statistics() {
	}
	
	public Collection<iSenseDevice> getDevices() {
		// Sorts by id difference; ids are map keys, so no two records compare equal and none is
		// dropped from the set.
		TreeSet<iSenseDevice> sorted = new TreeSet<iSenseDevice>(new Comparator<iSenseDevice>() {
			@Override
			public int compare(iSenseDevice o1, iSenseDevice o2) {
				return o1.getId() - o2.getId();
			}			
		});
		sorted.addAll(devices.values());
		return sorted;
	}
	
	public iSenseDevice getDevice(int id) {
		iSenseDevice iSense = devices.get(id);
		if (iSense == null) {
			iSense = new iSenseDevice(id);
			devices.put(id, iSense);
		}
		return iSense;
	}
	
	public void rx(SerAerialPacket p) {
		/*
		 * Retrieve specific device (or create new one)
		 */
		iSenseDevice device = getDevice(p.getSrc());		
		device.notifyReception(p);		
	}
	
}
