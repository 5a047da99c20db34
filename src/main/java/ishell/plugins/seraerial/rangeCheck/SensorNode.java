/*
 * Holds one node's identity, address, integer x, y and z coordinates, transmit power range,
 * antenna type, channel settings, packet count and DataSheet, plus a link to a next node. Every
 * member is a plain getter or setter except getRelativeDistance, which computes the straight-line
 * distance to another node.
 */
package ishell.plugins.seraerial.rangeCheck;

/**class which saves several parameters of a node: 
 * nodeID, type, coordinate x,y,z, pointer to the sheet with the corresponding data and
 * nextNode
 */
public class SensorNode {
	private int nodeID;

	private String nodeType;

	private int nodeAddr;

	private int xCoord;

	private int yCoord;

	private int zCoord;

	private int minTransmittingPower;

	private int maxTransmittingPower;

	private int antennaType;

	/**
	 * Link to a following node, so nodes can be chained; it is stored and returned here and never
	 * followed.
	 */
	private SensorNode nextNode;

	/**
	 * The sheet that receives this node's measurement rows; the packet handler fills the sheet of
	 * the loaded node.
	 */
	private DataSheet sheet;

	private int ChannelHoppingMode;

	private int channel;
	
	/**
	 * Read and written through getPacketNumber and setPacketNumber.
	 */
	private int numberOfPackets;

	public int getNodeAddr() {

		return this.nodeAddr;
	}
	
	public int getNodeID() {
		return this.nodeID;

	}

	public String getNodeType() {
		return this.nodeType;

	}

	public int getXCoord() {
		return this.xCoord;

	}

	public int getYCoord() {
		return this.yCoord;

	}

	public int getZCoord() {
		return this.zCoord;

	}

	public DataSheet getSheet() {
		return this.sheet;

	}

	public SensorNode getNextNode() {
		return this.nextNode;
	}

	public int getAntennaType() {
		return this.antennaType;
	}

	public int getMinTransmittingPower() {
		return this.minTransmittingPower;
	}

	public int getMaxTransmittingPower() {
		return this.maxTransmittingPower;
	}

	public int getChannel() {
		return this.channel;
	}

	public int getPacketNumber() {
		return numberOfPackets;
	}
	
	public int getChannelHoppingMode() {
		return this.ChannelHoppingMode;
	}

	public void setNodeAddr(int nodeAddr) {
		this.nodeAddr = nodeAddr;
	}
	
	public void setNodeID(int nodeID) {
		this.nodeID = nodeID;

	}

	public void setNodeType(String nodeType) {
		this.nodeType = nodeType;

	}

	public void setXCoord(int xCoord) {
		this.xCoord = xCoord;

	}

	public void setYCoord(int yCoord) {
		this.yCoord = yCoord;

	}

	public void setZCoord(int zCoord) {
		this.zCoord = zCoord;

	}

	public void setSheet(DataSheet sheet) {
		this.sheet = sheet;

	}

	public void setNextNode(SensorNode nextNode) {
		this.nextNode = nextNode;

	}

	public void setAntennaType(int antennaType) {
		this.antennaType = antennaType;
	}

	public void setMinTransmittingPower(int minTransmittingPower) {
		this.minTransmittingPower = minTransmittingPower;
	}

	public void setMaxTransmittingPower(int maxTransmittingPower) {
		this.maxTransmittingPower = maxTransmittingPower;
	}	

	public void setChannel(int channel) {
		this.channel = channel;
	}

	public void setPacketNumber(int numberOfPackets) {
		this.numberOfPackets = numberOfPackets;
	}


	public void setChannelHoppingMode(int channelHoppingMode) {
		this.ChannelHoppingMode = channelHoppingMode;
	
	}

	/**
	 * Takes the xy distance first, then combines it with the z difference, which gives
	 * sqrt(dx²+dy²+dz²). Example: (3,4,12) against (0,0,0) gives an xy distance of 5, then
	 * sqrt(25+144) = 13.
	 */
	public double getRelativeDistance(SensorNode selectedNode) {
		int selectedCoord = selectedNode.getXCoord();
		int xVal = this.getXCoord();
		int diffX = xVal - selectedCoord;
		selectedCoord = selectedNode.getYCoord();
		int yVal = this.getYCoord();
		int diffY = yVal - selectedCoord;
				
		// The squares are int arithmetic, so a coordinate difference above 46340 in size overflows
		// before the square root.
		double xyDistance = Math.sqrt((diffX * diffX) + (diffY *diffY));
		
		selectedCoord = selectedNode.getZCoord();
		int zVal = this.getZCoord();
		int diffZ = zVal - selectedCoord;
		double distance = Math.sqrt(xyDistance * xyDistance + (diffZ * diffZ));
		if(distance < 0){
			distance = distance *-1;
		}		
		return distance;
	}
}
