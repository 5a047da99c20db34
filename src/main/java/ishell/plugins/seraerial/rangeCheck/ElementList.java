/*
 * Shows sensor nodes in a Swing list backed by two parallel vectors: the SensorNode objects and
 * their display labels share the same indices. Every add or delete changes both vectors and then
 * republishes the labels with setListData. The class also tracks the highest node ID added so far.
 */
package ishell.plugins.seraerial.rangeCheck;

import java.util.Vector;

import javax.swing.JList;

public class ElementList extends JList{

	private Vector<SensorNode> nodeList = new Vector<SensorNode>();
	private Vector<String> listData = new Vector<String>();
	/**
	 * This value only grows: deleteElement does not lower it, and IDs at or below 0 leave it at 0.
	 */
	private int maxID = 0;
	private static final long serialVersionUID = 1L;

	public ElementList()
	{
		super();
	}

	public int getListLength()
	{
		return nodeList.size();
	}

	public int getMaxID()
	{
		return maxID;
	}
	public void setElementList()
	{
		setListData(listData);
	}

	public SensorNode getNode(int IndexInVector)
	{
		return nodeList.elementAt(IndexInVector);
	}

	/**
	 * Linear scan that returns the first node with a matching ID, or null if none matches.
	 */
	public SensorNode getNodeWithID(int nodeID)
	{
		for(int i = 0; i < this.getListLength(); i++)
		{
			if(this.getNode(i).getNodeID() == nodeID)
				return this.getNode(i); 
		}
		return null;
	}

	public void deleteElement(int IndexInVector)
	{
		nodeList.removeElementAt(IndexInVector);
		listData.removeElementAt(IndexInVector);
		setElementList();
	}

	public void addNode(SensorNode newNode)
	{
		updateMaxID(newNode.getNodeID());
		// There is no separator between the parts, so ID 3 and address 17 give "NodeID: 3NodeAddr:
		// 17".
		String newlabel = "NodeID: " + newNode.getNodeID() + "NodeAddr: " + newNode.getNodeAddr();
		listData.add(newlabel);
		nodeList.addElement(newNode);
		setElementList();
	}

	public void addNode(SensorNode newNode, int insertIndex)
	{
		updateMaxID(newNode.getNodeID());
		String newlabel = "NodeID: " + newNode.getNodeID() + "NodeAddr: " + newNode.getNodeAddr();
		listData.add(insertIndex, newlabel);
		nodeList.add(insertIndex, newNode);
		setElementList();
	}



	private void updateMaxID(int nodeID)
	{
		if(nodeID > maxID)
			maxID = nodeID;

	}
}
