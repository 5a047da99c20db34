/*
 * Holds one device's packet-loss counters: the last serial seen, and the received and lost totals.
 */
package ishell.plugins.seraerial.paketverlust;

class Dev {
	int id;
	int lastSerial = -1;
	int received = 0;
	int lost = 0;
	
	public String toString() {
		return "id: "+id+", rx: "+received+", lost: "+lost+", lastserial: "+lastSerial;
	}
}
