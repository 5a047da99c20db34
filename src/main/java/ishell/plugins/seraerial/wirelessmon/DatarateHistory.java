package ishell.plugins.seraerial.wirelessmon;

import ishell.util.TimeDiff;

public class DatarateHistory {

	/**
	 * Starts with the entry, so its age is read from t when plotting.
	 */
	public TimeDiff t = new TimeDiff();

	public double datarate;
	
	public DatarateHistory(double rate) {
		datarate = rate;
	}

}
