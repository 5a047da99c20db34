package ishell.plugins.seraerial.wirelessmon;

import ishell.util.Logging;
import ishell.util.TimeDiff;

import java.util.Collection;
import java.util.LinkedList;

import org.apache.log4j.Category;

public class ChannelOccupation {

	protected static Category log = Logging.get(ChannelOccupation.class);

	/**
	 * Weight of the newest sample in the exponential smoothing in update(); the previous rate
	 * keeps the remaining 0.1.
	 */
	private double alpha = (double) 90 / 100;
	
	private int maxDatarateBytesPerSec = 0;
	
	private int historyMs = 500;
	
	private TimeDiff windowStart = new TimeDiff();
	
	private long bytes = 0;

	private double occupation = 0;
	
	private double datarate = 0;
	
	private LinkedList<DatarateHistory> history = new LinkedList<DatarateHistory>();	
	
	/**
	 * Constructor
	 * 
	 * @param maxDatarateBytesPerSec Max nominal datarate in bytes/sec
	 * @param historyMs Time window for averaging
	 * @param stepsPerSec Unused
	 */
	public ChannelOccupation(int maxDatarateBytesPerSec, int historyMs, int stepsPerSec) {
		log.debug("New instance, datarate[" + maxDatarateBytesPerSec + "] byte/sec, history " + historyMs + " ms");
		this.maxDatarateBytesPerSec = maxDatarateBytesPerSec;
		this.historyMs = historyMs;
		
	}

	public double getCurrentRate() {
		update();
		return datarate;
	}
	
	/**
	 * Query the current occupation 
	 * 
	 * @return Ratio of the current data rate to the maximum data rate
	 */
	public double getCurrentOccupation() {
		update();
		return occupation;
	}	

	/**
	 * Returns the live list, so callers see entries that update() adds or removes later.
	 */
	public Collection<DatarateHistory> getRateHistory() {
		return history;
	}
	
	
	/**
	 * Register another packet transmission
	 * 
	 * @param bytes
	 */
	public void receive(int bytes) {
		// A packet arriving after the window has expired restarts the window; its length is the
		// first count of the new window.
		if (windowStart.ms() > historyMs) {
			this.bytes = bytes;
			windowStart.touch();
		}
		else
			this.bytes += bytes;
	}
	
	private void update() {
		// No packet has restarted the window for 10% longer than the window (1100 ms for historyMs
		// = 1000), so the link counts as idle.
		if (windowStart.ms() > 1.1 * historyMs) {
			// idle time
			datarate = 0;
			occupation = 0;
		}
		else {
			double seconds = (double)windowStart.ms() / 1000;
			if (bytes > 0 && seconds > 0) {				
				// Example: 15000 bytes in 0.5 s gives a 30000 B/s sample; with a previous rate of
				// 10000 this yields 0.9*30000 + 0.1*10000 = 28000.
				datarate = (alpha * (bytes/seconds)) + (1 - alpha) * datarate;
				// A ratio, not a percentage: 28000 / 31250 = 0.896.
				occupation = datarate / maxDatarateBytesPerSec;				
				log.debug("Duration " + seconds + ", bytes: " + bytes + ", datarate " + datarate + " bytes/sec, occ: " + occupation);										
			}		
		}
		
		// maintain history
		if (history.size() <= 0)
			history.addLast(new DatarateHistory(datarate));
		else if (history.getLast().age.ms() > 1000) {
			// keep history of 2 minutes
			while (history.size() > 120)
				history.removeFirst();
			history.addLast(new DatarateHistory(datarate));
		}		
	}
	
}
