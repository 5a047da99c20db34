/*
 * Shows the chain of sensor nodes, from firstNode along getNextNode, as a row of labels, and
 * checks proposed links against that chain. getNodeSequence creates the labels, so it must run
 * before add2Sequence or resetNodeSequence. The array holds nodeCount+2 labels, and each walk over
 * the chain stops after that many nodes.
 */
package ishell.plugins.seraerial.rangeCheck;

import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class NodeSequence {

	private JLabel[] labelList;
	private SensorNode firstNode;

	public NodeSequence(int nodeCount)
	{
		labelList = new JLabel[nodeCount+2];

	}

	public SensorNode getFirstNode()
	{
		return firstNode;
	}

	/**
	 * Returns false for an empty sequence, or when actualNode is absent and nextNode is the head.
	 * Otherwise it returns true exactly when nextNode's ID is found in the chain. With chain 1→2:
	 * (1,2) gives true, (3,1) gives false and (3,4) gives false.
	 */
	public boolean checkForError(SensorNode actualNode, SensorNode nextNode)
	{

		boolean error = false;
		boolean actualNodeExists = false;
		boolean nextNodeExists = false;
		boolean nextNodeIsFirst = false;
		if(firstNode == null)
			return false;
		if(nextNode.getNodeID() == firstNode.getNodeID())
			nextNodeIsFirst = true;
		SensorNode tempNode = firstNode;
		int counter = 0;
		while((tempNode != null) &&(counter < labelList.length))
		{
			if(tempNode.getNodeID() == actualNode.getNodeID())
			{
				actualNodeExists = true;
			}
			if(tempNode.getNodeID() == nextNode.getNodeID())
			{
				nextNodeExists = true;
			}

			tempNode = tempNode.getNextNode();
			counter++;
		}



		if((actualNodeExists == false) && (nextNodeIsFirst == true))
			return false;
		if((nextNodeExists == false) && ((nextNodeExists == false) || (actualNodeExists == false) || (nextNodeIsFirst == true)))
			error = false;
		else
			error = true;





		return error;
	}


	public void add2Sequence(SensorNode newNode, SensorNode nextNode)
	{

		if(firstNode == null)
			firstNode = newNode;
		// A node whose successor is the current head becomes the new head, so it is prepended;
		// nextNode must be non-null here.
		if(firstNode.getNodeID() == nextNode.getNodeID())
			firstNode = newNode;
		
		// The labels are redrawn from the head, and dashes fill every label past the chain's end.
		SensorNode tempNode = firstNode;
		int counter = 0;
		while((tempNode != null) &&(counter < labelList.length))
		{
			labelList[counter].setText("Node: " + tempNode.getNodeID() + " -->");
			tempNode = tempNode.getNextNode();
			counter++;
		}

		for(int i = counter; i < labelList.length; i++)
		{
			labelList[i].setText("-----------------");
		}
	}

	public JPanel getNodeSequence()
	{
		JPanel jp_seq = new JPanel();
		jp_seq.setLayout(new FlowLayout());
		jp_seq.add(new JLabel("Node-Sequence:"));
		for(int i = 0; i < labelList.length; i++)
		{
			labelList[i] = new JLabel("-----------------");
			jp_seq.add(labelList[i]);
		}
		return jp_seq;
	}

	public void resetNodeSequence()
	{
		firstNode = null;
		for(int i = 0; i < labelList.length; i++)
		{
			labelList[i].setText("-----------------");
		}
	}
}
