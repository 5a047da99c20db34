/*
 * Holds one range measurement between two nodes: the source and destination addresses and IDs, a
 * real distance and an expected distance. NanoWriter turns each packet into one
 * semicolon-separated line, and Node keeps a list of them.
 */
package ishell.plugins.NanoRangeCheck;

import ishell.device.MacAddress;

public class NanoDataPacket {
	private MacAddress destination;
	private MacAddress source;
	private String id_destination;
	private String id_source;
	private Double real_distance;
	private Double exp_distance;
	
	/**
	 * Leaves every field null, so callers must set source and destination before the packet is
	 * copied or written.
	 */
	public NanoDataPacket(){
		
	}
	
	public NanoDataPacket(MacAddress destination, MacAddress source, String id_destination, String id_source,
			Double real_distance, Double exp_distance) {
		super();
		this.destination = destination;
		this.source = source;
		this.id_destination=id_destination; 
		this.id_source=id_source;
		this.real_distance = real_distance;
		this.exp_distance = exp_distance;
	}
	
	/**
	 * Builds new MacAddress objects from the other packet's bytes, so the copy holds its own
	 * address instances, while the IDs and distances are immutable and shared. A null source or
	 * destination in other throws NullPointerException.
	 */
	public NanoDataPacket(NanoDataPacket other){
		setSource(new MacAddress(other.getSource().getMacBytes()));
		setDestination(new MacAddress(other.getDestination().getMacBytes()));
		setIDDestination(other.getIDDestination());
		setIDSource(other.getIDSource());
		setReal_Distance(other.getReal_distance());
		setExp_Distance(other.getExp_distance());
	}
	public MacAddress getDestination() {
		return destination;
	}
	public MacAddress getSource() {
		return source;
	}
	public Double getReal_distance() {
		return real_distance;
	}
	public Double getExp_distance() {
		return exp_distance;
	}
	public String getIDDestination() {
		return id_destination;
	}

	public String getIDSource() {
		return id_source;
	}
	public void setDestination(MacAddress destination) {
		this.destination = destination;
	}
	public void setSource(MacAddress source) {
		this.source = source;
	}
	public void setReal_Distance(Double real_distance) {
		this.real_distance = real_distance;
	}
	
	public void setExp_Distance(Double distance) {
		this.exp_distance = distance;
	}
	
	public void setIDDestination(String id_destination) {
		this.id_destination = id_destination;
	}
	public void setIDSource(String id_source) {
		this.id_source = id_source;
	}
}
