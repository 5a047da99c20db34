/*
 * Handles the buttons and list clicks of the range-check window. It edits sensor nodes in a form,
 * keeps them in a node list saved to XML, sends command packets to nodes through the plugin, and
 * writes measurement results to numbered xls files. actionPerformed chooses a branch by the action
 * command text. Load Node or a list click sets the loaded node, which Save Node, Add NodeAdr,
 * config Node, get Data, delete Flash and write File then act on. Next-node links form the chain
 * that start Test walks, and mCounter numbers the xls files.
 */
package ishell.plugins.seraerial.rangeCheck;

import ishell.util.Logging;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import org.apache.log4j.Category;

public class ButtonListener implements ActionListener, MouseListener {
	private static Category log = Logging.get(ButtonListener.class);
	
	//*****************************************************
	//*** saved informations for button-methods ***
	//*****************************************************
	private GUI gui;
	private ElementList nodeList;
	private XMLHandler xmlHandler;
	private XLSHandler xlsHandler;
	
	/**
	 * This is the node shown in the form. It is null after New Node, which makes Save Node create
	 * a node instead of updating this one.
	 */
	private SensorNode loaded_node;		// informations of loaded node
	/**
	 * Set by Add NodeAdr, and given as the next node to a node that Save Node creates while none
	 * is loaded.
	 */
	private SensorNode last_nextnode;		// last selected nextnode (out of List)
	
	private PluginRangeCheck prc;
	
	/**
	 * Holds the number in the next xls file name; it starts at startCountM and rises only after a
	 * file has been written.
	 */
	private int mCounter;
 
	public ButtonListener(ElementList nodeListe, XLSHandler xlsH, XMLHandler xmlH, PluginRangeCheck prc, GUI gui, int startCountM)
	{
		this.nodeList = nodeListe;
		this.xmlHandler = xmlH;
		this.xlsHandler = xlsH;

		this.prc = prc;
		this.gui = gui;
		this.mCounter = startCountM;
	}
	
	//*** getter/setter methods ***

	public void setLoadedNode(SensorNode s){this.loaded_node = s;}
	public SensorNode getLoadedNode(){return this.loaded_node;}
	
	public void setLastNextNode(SensorNode sn){this.last_nextnode = sn;}
	public SensorNode getLastNextNode(){return this.last_nextnode;}
	
	//*** other methods ***
	private void add2TextArea(String entry)
	{
		gui.add2TextArea(entry);
	}

	/**
	 * Writes the node list to the XML file and reports done, or the failure, in the text area.
	 */
	private void writeNodeList(String done)
	{
		if(xmlHandler.writeNodeList(nodeList))
			add2TextArea(done);
		else
			add2TextArea("**ERROR** - Error while writing the node list");
	}
	
	private void sendMessage(String msg, int destaddr) {
		// msg must parse as a signed byte, -128..127; the packet consists of just that one byte.
		Byte b = Byte.parseByte(msg);
		
		byte[] data = new byte[1];
		data[0] = b.byteValue();
		
		prc.sendPacket(data, destaddr);
	}
	
	private String getStandardFileName()
	{
		// Pads the counter to three digits: 7 gives "007" and 42 gives "042", while 123 and above
		// stay as they are, so 7 yields versuch007.xls.
		String filename = "00"+mCounter;
		if(mCounter > 9 && mCounter <= 99){filename = "0"+mCounter;}
		if(mCounter > 99){filename = String.valueOf(mCounter);}
		return "versuch"+filename+".xls";
	}
	
	/**
	 * Copies every node attribute into form fields 0..12 as text; Save Node reads them back from
	 * the same indices, so the two must agree.
	 */
	private void loadNode(SensorNode load_node)
	{
		FormularPanel formular_panel = gui.getFormularFields();
		
		formular_panel.setTextInField(0, Integer.toString(load_node.getNodeID()));
		formular_panel.setTextInField(1, load_node.getNodeType());
		formular_panel.setTextInField(2, Integer.toString(load_node.getNodeAddr()));
		
		formular_panel.setTextInField(3, Integer.toString(load_node.getXCoord()));
		formular_panel.setTextInField(4, Integer.toString(load_node.getYCoord()));
		formular_panel.setTextInField(5, Integer.toString(load_node.getZCoord()));
		
		formular_panel.setTextInField(6, Integer.toString(load_node.getMinTransmittingPower()));
		formular_panel.setTextInField(7, Integer.toString(load_node.getMaxTransmittingPower()));
		
		// A missing next node is shown as -1, the value that Save Node and config Node read as no
		// next node.
		if(load_node.getNextNode() != null)
			{formular_panel.setTextInField(8, Integer.toString(load_node.getNextNode().getNodeID()));}
		else
			{formular_panel.setTextInField(8, "-1");}
	
		formular_panel.setTextInField(9, Integer.toString(load_node.getAntennaType()));
		formular_panel.setTextInField(10, Integer.toString(load_node.getChannelHoppingMode()));
		formular_panel.setTextInField(11, Integer.toString(load_node.getChannel()));
		formular_panel.setTextInField(12, Integer.toString(load_node.getPacketNumber()));
	}

	//*****************************************************************************************
	//*************************  all the Button-Methods  **************************************
	//*****************************************************************************************
	public void actionPerformed(ActionEvent e)
	{
		// The blocks below are separate ifs keyed by button text, and the labels differ, so at
		// most one block runs per event.
		String eventype = e.getActionCommand();
		FormularPanel formular_panel = gui.getFormularFields();

		if( eventype == "Load Node" )
		{	
			int index = nodeList.getSelectedIndex();
			SensorNode tempnode = nodeList.getNode(index);
			setLoadedNode(tempnode);
			loadNode(tempnode);
			add2TextArea("node with ID "+Integer.toString(tempnode.getNodeID())+" loaded");
		}
	
		if( eventype == "Save Node" )
		{	
			// With a loaded node, the fields overwrite its values in place. A field that fails to
			// parse stops the update midway, keeps the setters already run and skips the XML
			// write.
			SensorNode writenode = getLoadedNode();
			
			if(writenode != null)
			{
				try{
					//*** update loaded node data ***
					writenode.setNodeID(Integer.valueOf(formular_panel.getTextOfField(0)));
					writenode.setNodeType(String.valueOf(formular_panel.getTextOfField(1)));
					writenode.setNodeAddr(Integer.valueOf(formular_panel.getTextOfField(2)));
					writenode.setAntennaType(Integer.valueOf(formular_panel.getTextOfField(9)));
				
					// -1 clears the link; any other number must be the ID of a node in the list.
					if(Integer.valueOf(formular_panel.getTextOfField(8)) == -1)
					{
						writenode.setNextNode(null);
					}else{
						
						int inputNextNodeID = Integer.valueOf(formular_panel.getTextOfField(8));
						SensorNode sn = nodeList.getNodeWithID(inputNextNodeID);
						// A next node whose chain leads back to this node, or this node itself,
						// would close a cycle, which start Test and write File cannot follow to its
						// end. A chain longer than the list is taken as such a cycle too.
						SensorNode back = sn;
						// Walks the chain from the chosen node until it ends, reaches this node,
						// or has taken more steps than the list has nodes. For example, A choosing
						// B with B→C→A stops at A, so back is not null and the link is refused;
						// with B→C and C having no next node, back becomes null and the link is
						// accepted.
						for(int n = 0; back != null && back != writenode && n <= nodeList.getListLength(); n++){back = back.getNextNode();}
						if(sn != null && back == null)
						{
							writenode.setNextNode(sn);
							gui.getNodeSequence().add2Sequence(writenode, sn);
						}else{
							// On refusal, field 8 is reset to the current next node's ID or -1;
							// the remaining fields are still saved and the list is still written.
							int val = -1;
							if(writenode.getNextNode() != null){val = writenode.getNextNode().getNodeID();}
							formular_panel.setTextInField(8,""+val);
							add2TextArea("**ERROR** - NextNodeID is wrong!");
						}
					}
					writenode.setMinTransmittingPower(Integer.valueOf(formular_panel.getTextOfField(6)));
					writenode.setMaxTransmittingPower(Integer.valueOf(formular_panel.getTextOfField(7)));
					writenode.setChannelHoppingMode(Integer.valueOf(formular_panel.getTextOfField(10)));
					writenode.setChannel(Integer.valueOf(formular_panel.getTextOfField(11)));
					
					writenode.setPacketNumber(Integer.valueOf(formular_panel.getTextOfField(12)));

					//*** update other node data ***
					writenode.setXCoord(Integer.valueOf(formular_panel.getTextOfField(3)));
					writenode.setYCoord(Integer.valueOf(formular_panel.getTextOfField(4)));
					writenode.setZCoord(Integer.valueOf(formular_panel.getTextOfField(5)));
					
					//*** write into the XML-File ***
					writeNodeList("node with ID "+Integer.toString(writenode.getNodeID())+" updated");

				}catch(NumberFormatException excp){add2TextArea("**ERROR** - Wrong Input");}	
			}else{	// no node loaded
				// Without a loaded node, a new node is built from the fields and appended to the
				// list. Its next node comes from the last Add NodeAdr, not from field 8.
				SensorNode newNode = new SensorNode();
				
				try{
					//*** update loaded node data ***
					newNode.setNodeID(Integer.valueOf(formular_panel.getTextOfField(0)));
					newNode.setNodeType(String.valueOf(formular_panel.getTextOfField(1)));
					newNode.setNodeAddr(Integer.valueOf(formular_panel.getTextOfField(2)));
					newNode.setAntennaType(Integer.valueOf(formular_panel.getTextOfField(9)));
				
					newNode.setMinTransmittingPower(Integer.valueOf(formular_panel.getTextOfField(6)));
					newNode.setMaxTransmittingPower(Integer.valueOf(formular_panel.getTextOfField(7)));
					newNode.setChannelHoppingMode(Integer.valueOf(formular_panel.getTextOfField(10)));
					newNode.setChannel(Integer.valueOf(formular_panel.getTextOfField(11)));

					newNode.setPacketNumber(Integer.valueOf(formular_panel.getTextOfField(12)));
					
					//*** update other node data ***
					newNode.setXCoord(Integer.valueOf(formular_panel.getTextOfField(3)));
					newNode.setYCoord(Integer.valueOf(formular_panel.getTextOfField(4)));
					newNode.setZCoord(Integer.valueOf(formular_panel.getTextOfField(5)));
						
					int inputNextNodeID = Integer.valueOf(formular_panel.getTextOfField(8));
					if(inputNextNodeID != - 1){add2TextArea("please enter NextNode later");}
					newNode.setNextNode(getLastNextNode());

					//*** add node to ArrayList and write this into the XML-File ***
					
					nodeList.addNode(newNode);
					writeNodeList("node  with ID "+Integer.toString(newNode.getNodeID())+" saved");
						
				}catch(NumberFormatException excp){add2TextArea("**ERROR** - Wrong Input");}
			}
		}
	
		if( eventype == "New Node" )
		{	
			// Fills the form with defaults, using one above the highest existing ID. It also
			// clears the loaded node, so the next Save Node adds a node rather than overwriting
			// one.
			formular_panel.setTextInField(0,Integer.toString(nodeList.getMaxID()+1));
			formular_panel.setTextInField(1,"JN5139");
			formular_panel.setTextInField(2,"0");
			formular_panel.setTextInField(3,"0");
			formular_panel.setTextInField(4,"0");
			formular_panel.setTextInField(5,"0");
			formular_panel.setTextInField(6,"0");
			formular_panel.setTextInField(7,"0");
			formular_panel.setTextInField(8,"-1");
			formular_panel.setTextInField(9,"0");
			formular_panel.setTextInField(10,"1");
			formular_panel.setTextInField(11,"11");
			formular_panel.setTextInField(12,"30");
				
			setLoadedNode(null);
		}
		
		if( eventype == "Delete Node" )
		{	
			int index = nodeList.getSelectedIndex();
			nodeList.deleteElement(index);
			writeNodeList("node deleted");
		}
	
		if( eventype == "Add NodeAdr" )
		{	
			int index = nodeList.getSelectedIndex();
			SensorNode tempnode = nodeList.getNode(index);
			
			// The selected list node becomes the loaded node's next node, unless it has the same
			// ID as the loaded node or the node sequence reports an error for the pair.
			if(tempnode.getNodeID() != getLoadedNode().getNodeID())
			{
				if(!gui.getNodeSequence().checkForError(getLoadedNode(), tempnode))
				{
					// Remembered as last_nextnode, so a node later created by Save Node gets the
					// same next node.
					setLastNextNode(tempnode);
					getLoadedNode().setNextNode(tempnode);
					gui.getNodeSequence().add2Sequence(getLoadedNode(), tempnode);
					formular_panel.setTextInField(8, Integer.toString(getLastNextNode().getNodeID()));
					add2TextArea("node with ID "+Integer.toString(getLoadedNode().getNodeID())+" has next Node "+Integer.toString(getLastNextNode().getNodeID()));
				}else{
					add2TextArea("***ERROR*** Wrong Sequence - Possible the same node twice");
				}
			}else{
				add2TextArea("***ERROR*** Node = NextNode");
			}
		}
	
		//*** send informations of loaded node ***
		if( eventype == "config Node" )
		{	
			SensorNode writenode = getLoadedNode();
			
			//*** update loaded node data ***
			writenode.setMinTransmittingPower(Integer.valueOf(formular_panel.getTextOfField(6)));
			writenode.setMaxTransmittingPower(Integer.valueOf(formular_panel.getTextOfField(7)));
			writenode.setChannel(Integer.valueOf(formular_panel.getTextOfField(11)));
			writenode.setPacketNumber(Integer.valueOf(formular_panel.getTextOfField(12)));
			
			//*** send the same command as "delete Flash" before the configuration ***
			sendMessage("66", writenode.getNodeAddr());			
		
			//short busy wait before sending the configuration
			for(int i = 0;i<10000000;i++){}

			//*** data bytes for the sending message ***
			Byte b1 = Byte.parseByte("11"); //command
			// Each form field read here must parse as a signed byte, -128..127.
			Byte b2 = Byte.parseByte(formular_panel.getTextOfField(6)); 	//min tx power
			Byte b3 = Byte.parseByte(formular_panel.getTextOfField(7)); 	//max tx power
			Byte b4 = Byte.parseByte(formular_panel.getTextOfField(11)); 	//channel
			Byte b5 = Byte.parseByte(formular_panel.getTextOfField(10)); 	//hopping mode
			
			//configuration packet
			byte[] data = new byte[10];
			// Packet layout: [0] command, [1] channel, [2] min power, [3..4] next node address,
			// [5..6] packet number, [7] min power, [8] max power, [9] hopping mode.
			data[0] = b1.byteValue();		//command
			data[1] = b4.byteValue();		//channel
			data[2] = b2.byteValue();		// TX Power
			data[9] = b5.byteValue();		// hopping mode
			
			// Whether this is the last node is decided by the text of field 8, not by the node's
			// stored next node. With -1, the next-address bytes are zero.
			if(formular_panel.getTextOfField(8).equals("-1"))
				{
				Byte b6 = Byte.parseByte("0");
				data[3] = b6.byteValue();
				data[4] = b6.byteValue();
				
				// Elements 1 and then 0 of int2byte's result fill the two-byte packet number; the
				// next node address below uses the same order.
				byte[] temp_numberBytes = prc.int2byte(writenode.getPacketNumber());
				data[5] = temp_numberBytes[1];
				data[6] = temp_numberBytes[0];
				
				data[7] = b2.byteValue();
				data[8] = b3.byteValue();	
				
				prc.sendPacket(data, writenode.getNodeAddr());
		
				add2TextArea("node with ID "+Integer.toString(writenode.getNodeID())+"("+
						Integer.toString(writenode.getNodeAddr())+") is last Node ");
			}else{
				
				// This branch reads the address from the node's stored next node, so that link
				// must be set, not only field 8.
				byte[] temp_numberBytes = prc.int2byte(writenode.getNextNode().getNodeAddr());
				
				data[3] = temp_numberBytes[1];
				data[4] = temp_numberBytes[0];
				
				temp_numberBytes = prc.int2byte(writenode.getPacketNumber());
				data[5] = temp_numberBytes[1];
				data[6] = temp_numberBytes[0];
				
				
				data[7] = b2.byteValue();
				data[8] = b3.byteValue();		
		
				prc.sendPacket(data, writenode.getNodeAddr());
		

			add2TextArea("node with ID "+Integer.toString(writenode.getNodeID())+"("+
								Integer.toString(writenode.getNodeAddr())+") has been configurated with NextNode-Address "+Integer.toString(writenode.getNextNode().getNodeAddr()));
			}
		}
	
		//*** send get-data-command to the node ***
		if( eventype == "get Data" )
		{
			SensorNode writenode = getLoadedNode();
			
			sendMessage("33",writenode.getNodeAddr());	

			add2TextArea("node with ID "+Integer.toString(writenode.getNodeID())+" has been asked for data");
		}
	
		//*** send an delete-flash-command to the sensor node*
		if( eventype == "delete Flash" )
		{
			SensorNode writenode = getLoadedNode();
			// Sends the same one-byte 66 command that config Node sends before its configuration
			// packet.
			sendMessage("66",writenode.getNodeAddr());	
			add2TextArea("flash on node "+Integer.toString(writenode.getNodeID())+" has been erased");
		}
	
		//*** writeFile***
		if( eventype == "write File" )
		{
	  		if(gui != null && xlsHandler != null)
	  		{
	  			SensorNode writenode = getLoadedNode();
	  			// The file name is taken from mCounter before writing. The counter rises only
	  			// after the file has been written.
	  			xlsHandler.setFilename(getStandardFileName());
	  			add2TextArea("the xls-filename is "+xlsHandler.getFilename());
	  			add2TextArea("TextOfField: "+formular_panel.getTextOfField(13));
	  			// Field 13 holds the test description; the current counter is passed as the test
	  			// number, which matches the file name chosen above.
	  			xlsHandler.getDescriptionSheet().fillSheet(formular_panel.getTextOfField(13), ""+mCounter, gui.getNodeSequence());
	  			
				add2TextArea("Creating Overview-Sheet...");
				log.debug("Creating Overview");
				xlsHandler.doOverview();
				add2TextArea("Overview-Sheet created");
	  			
	  			
	  			if(!xlsHandler.writeFile())
	  			{
	  				add2TextArea("**ERROR** - Error while writing File - Try again");
	  				// Returning before mCounter++ leaves the counter unchanged, so a retry writes
	  				// to the same file name.
	  				return;
	  			}
	  			// For example, a successful write of versuch007.xls sets the counter to 8, so the
	  			// next file is versuch008.xls.
	  			mCounter++;
	  			add2TextArea("the xls-file for node with ID "+Integer.toString(writenode.getNodeID())+" has been written");
	  		}else{
	  			add2TextArea("**ERROR** - Error while writing File - Try again");
	  		}
		}
		
		//*** send a start-measurement-command to the first sensor node of the sequence ***
		if( eventype == "start Test" )
		{
			if(gui.getNodeSequence().getFirstNode() != null && xlsHandler != null)
			{
			
				SensorNode startnode = gui.getNodeSequence().getFirstNode();
				//packet data for first node
				Byte b1 = Byte.parseByte("22");
				byte[] data = new byte[1];
				data[0] = b1.byteValue();
				
				// Makes a new workbook with one data sheet per node along the next-node chain from
				// the first node; the walk stops only at a node whose next node is null.
				xlsHandler.createNewFile();
				//****create sheet for each node ***
				SensorNode iterator = gui.getNodeSequence().getFirstNode();
				do{
					iterator.setSheet(xlsHandler.createNewDataSheet("Node "+Integer.toString(iterator.getNodeID())));
					iterator = iterator.getNextNode();
				}while(iterator != null);
				//***
				prc.sendPacket(data,startnode.getNodeAddr());
				add2TextArea("node with ID "+Integer.toString(startnode.getNodeID())+" has been started");
			}else{
				add2TextArea("**ERROR** - Error when starting Test - No Sequence specified");
			}
		}
	
		//*** reset actual node-sequence ***
		if( eventype == "Reset" )
		{
			//reset "next" in each node
			for(int i = 0;i<nodeList.getListLength();i++)
			{
				// Clears the next link of every node in the list, then resets the sequence. The
				// loaded node, last_nextnode and the XML file are left unchanged.
				SensorNode resetnode = nodeList.getNode(i); 
				resetnode.setNextNode(null);
			}
			gui.getNodeSequence().resetNodeSequence();
			add2TextArea("RESET");	
			}	

	}
	
	public void mouseClicked(MouseEvent e)
	{
		// Works like Load Node, but takes the index from the click position in the list.
		int index = nodeList.locationToIndex(e.getPoint());
		SensorNode tempnode = nodeList.getNode(index);
		setLoadedNode(tempnode);
		loadNode(tempnode);
		add2TextArea("node with ID "+Integer.toString(tempnode.getNodeID())+" loaded");
	}
	
	public void mousePressed(MouseEvent e){}
	public void mouseReleased(MouseEvent e){}
	public void mouseEntered(MouseEvent e){}
	public void mouseExited(MouseEvent e){}
	
	
	
   
}
