package ishell.plugins.seraerial.wirelessmon;

import ishell.util.TimeDiff;

public class DatarateHistory {

	/**
	 * Starts with the entry, so its ms() is the entry's age when plotting.
	 */
	public TimeDiff age = new TimeDiff();

	public double datarate;
	
	public DatarateHistory(double rate) {
		datarate = rate;
	}

}
