/*
 * Describes one node under test: its ID, type, address, real and expected range, status, packet
 * count, a saved flag and its list of measurement packets. NodeDialog edits a Node and copies it
 * once per range step, and NanoWriter writes out its measure_values.
 */
package ishell.plugins.NanoRangeCheck;

import ishell.device.MacAddress;

import java.util.Vector;

public class Node {
	private String nodeID;
	private String type;
	private MacAddress nodeMac;
	private Double real_range;
	private Double exp_range;
	private String status;
	private Integer packets;
	private boolean saved;
	private Vector<NanoDataPacket> measure_values;
	
	/**
	 * Copies into a new Node with a new MacAddress and a new Vector, but the packets inside the
	 * vector are the same objects as in n, so editing one packet shows in both nodes.
	 */
	public Node(Node n){
		setNodeID(n.getNodeID());
		setType(n.getType());
		setNodeMac(new MacAddress(n.getNodeMac().getMacBytes()));
		setReal_range(n.getReal_range());
		setExp_range(n.getExp_range());
		setStatus(n.getStatus());
		setPackets(n.getPackets());
		setSaved(n.isSaved());
		setMeasure_values(new Vector<NanoDataPacket>(n.getMeasure_values()));
	}
	
	/**
	 * Fills every field with an empty or zero value so the dialog can show a fresh node without
	 * null checks.
	 */
	public Node(){
		nodeID=new String();
		type=new String();
		nodeMac=new MacAddress(0);
		real_range = 0.0;
		exp_range = 0.0;
		status = "";
		packets=0;
		saved = false;
		measure_values=new Vector<NanoDataPacket>();
	}
	
	/**
	 * Leaves packets null and saved false, unlike the no-argument constructor.
	 */
	public Node(String nodeID, String type, MacAddress nodeMac, Double range){
		this.nodeID=nodeID;
		this.type=type;
		this.nodeMac=nodeMac;
		this.real_range = range;
		this.exp_range = 0.0;
		this.status = "";
		measure_values=new Vector<NanoDataPacket>();
	}
	
	/**
	 * Leading zero bytes are skipped, the first non-zero byte is appended unpadded and every later
	 * byte with two digits, so {0x00, 0x1A, 0x05} gives "0x1a05". An all-zero address gives "0x".
	 */
	public String getMacString(){
		StringBuffer mac = new StringBuffer();
		boolean start=false;
		mac.append("0x");
		byte[] bytes = nodeMac.getMacBytes();
		for(int i = 0; i < bytes.length; i++){
			// start turns true at the first non-zero byte and stays true, so zero bytes after it
			// are still written.
			if((bytes[i]&0xFF) != 0){
				start = true;
				if(!start)
					mac.append(Integer.toHexString(bytes[i] & 0xFF));
			}
			if(start)
				mac.append(String.format(mac.length() > 2 ? "%02x" : "%x", bytes[i] & 0xFF));
		}
		return mac.toString();
	}
	
	public String getNodeID() {
		return nodeID;
	}

	public String getType() {
		return type;
	}

	public MacAddress getNodeMac() {
		return nodeMac;
	}
	
	public Double getReal_range(){
		return this.real_range;
	}
	
	public Double getExp_range(){
		return this.exp_range;
	}
	
	public String getStatus(){
		return status;
	}
	
	public void setNodeID(String nodeID) {
		this.nodeID = nodeID;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setNodeMac(MacAddress nodeMac) {
		this.nodeMac = nodeMac;
	}
	
	public void setReal_range(Double range){
		this.real_range=range;
	}
	
	public void setExp_range(Double range){
		this.exp_range=range;
	}
	
	public void setStatus(String status){
		this.status = status;
	}

	/**
	 * @return the packets
	 */
	public Integer getPackets() {
		return packets;
	}

	/**
	 * @param packets the number of packets to set
	 */
	public void setPackets(Integer packets) {
		this.packets = packets;
	}

	public boolean isSaved() {
		return saved;
	}

	public void setSaved(boolean saved) {
		this.saved = saved;
	}

	/**
	 * Returns the live vector, not a copy, so adding to it changes this node.
	 */
	public Vector<NanoDataPacket> getMeasure_values() {
		return measure_values;
	}

	public void setMeasure_values(Vector<NanoDataPacket> measure_values) {
		this.measure_values = measure_values;
	}
	
	
}
