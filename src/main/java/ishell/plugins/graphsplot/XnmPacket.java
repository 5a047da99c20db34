/*
 * Decodes a MessagePacket's bytes into a source ID, start time in milliseconds, sample interval,
 * dimension, record count and a flat list of values, which Plot.rx and
 * iSenseDevice.notifyReception then read through the getters. The content is a 12-byte big-endian
 * header followed by count records, each holding dimension signed 16-bit values.
 */
package ishell.plugins.graphsplot;

import ishell.device.MessagePacket;

import java.util.LinkedList;

/**
 * Class to represent data records from device.
 * This class will be filled from an instance of MessagePacket.
 */
class XnmPacket {
	private int src;
	private LinkedList<Float> values = new LinkedList<Float>();
	private long time;
	private short interval;
	private short dimension;
	private short count;
	
	/**
	 * Content shorter than 12 bytes throws IllegalArgumentException. Values are appended to the
	 * existing list, so each packet object should be parsed only once.
	 */
	public void parse(MessagePacket packet) {
		byte[] data = packet.getContent();
		if(data == null || data.length < 12)
			throw new IllegalArgumentException("Packet content too short: " + (data == null ? 0 : data.length) + " bytes");
		// Extract source
		src = (short)(((0xff&data[0])<<8)+((0xff&data[1])));
		// Extract interval
		interval = (short)(((0xff&data[2])<<8)+((0xff&data[3])));
		// Extract time
		int seconds = (((0xff&data[4])<<24)+((0xff&data[5])<<16)+((0xff&data[6])<<8)+((0xff&data[7])));
		short ms = (short)((((0xff&data[8])<<8)+((0xff&data[9]))));
		// The 1000L factor makes the arithmetic long, so large second counts don't overflow int;
		// for example, 5 s and 250 ms give 5250.
		time = seconds*1000L+ms;
		// Extract dimension
		dimension = (short)(0xff&data[10]);
		// Extract count
		count = (short)(0xff&data[11]);
		// Limit count to the records actually contained in the payload
		if(dimension > 0) {
			// With 20 bytes and dimension 2, (20-12)/4 gives 2, so count is clipped to 2 and the
			// loop below stays inside the array.
			int available = (data.length - 12) / (2*dimension);
			if(count > available)
				count = (short)available;
		}
		// Extract values
		for(int i = 12; i < 2*dimension*count+12; i=i+2) {
			// Values are stored record by record, so dimension d of record c sits at index
			// d+c*dimension, the index notifyReception uses.
			values.addLast(new Float((short)(((0xff&data[i])<<8)+((0xff&data[i+1])))));
		}
	}
	
	public int getSrc() {
		return src;
	}
	
	public void setSrc(final int src) {
		this.src = src;
	}
	
	public long getTime() {
		return time;
	}
	
	public void setTime(final long time) {
		this.time = time;
	}
	
	public short getInterval() {
		return interval;
	}
	
	public void setInterval(final short interval) {
		this.interval = interval;
	}
	
	public LinkedList<Float> getValues() {
		return values;
	}
	
	public void setValues(final LinkedList<Float> values) {
		this.values = values;
	}
	
	public short getDimension() {
		return dimension;
	}
	
	public void setDimension(final short dimension) {
		this.dimension = dimension;
	}
	
	public short getCount() {
		return count;
	}
	
	public void setCount(final short count) {
		this.count = count;
	}
}
