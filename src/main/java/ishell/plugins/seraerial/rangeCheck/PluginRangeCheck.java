package ishell.plugins.seraerial.rangeCheck;

import ishell.plugins.seraerial.SerAerialPacket;
import ishell.plugins.seraerial.SerAerialPlugin;
import ishell.util.Logging;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JPanel;

import org.apache.log4j.Category;
import org.eclipse.swt.SWT;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Receives range-check packets, writes each measurement struct into the spreadsheet sheet of the
 * loaded node, and shows progress in the GUI text area.
 */
public class PluginRangeCheck extends SerAerialPlugin {
	
	private static Category log = Logging.get(PluginRangeCheck.class);

	private Frame frame;
	
	private GUI gui;
	
	private ButtonListener listener;
	
	private ElementList nodeList;
	
	private XMLHandler xmlHandler;
	
	private XLSHandler xlsHandler;
	
	private JPanel jp_center;
	
	private boolean testStarted;

	
	public Frame getFrame(){
		return this.frame;
	}
	
	/**
	 * Little-endian: 0x12345678 becomes {0x78, 0x56, 0x34, 0x12}.
	 */
	public byte[] int2byte(int res){
        byte[] targets = new byte[4];

		targets[3] = (byte) ((res >>> 24) & 0xFF); 
		targets[2] = (byte) ((res >>> 16) & 0xFF); 
		targets[1] = (byte) ((res >>> 8) & 0xFF);
		targets[0] = (byte) (res & 0xFF);
               
		return targets; 
	}
	
	/**
	 * Inverse of int2byte and needs at least four bytes. Each byte is masked with 0xFF so negative
	 * bytes do not sign-extend. Example: {0x34, 0x12, 0, 0} gives 0x1234 = 4660.
	 */
	public int byte2int(byte[] res) {
		int targets;
		
		targets = ((((((0 | (res[3]&0xFF))<<8 | (res[2]&0xFF))<<8 | (res[1]&0xFF))<<8) | (res[0]&0xFF)));
		return targets;
	}
	
	public void sendPacket(byte[] payload, int dest) {
		SerAerialPacket p = new SerAerialPacket();
		p.setContent(payload);
		p.setLen(payload.length);
		p.setDest(dest);
		// Every outgoing packet carries the fixed source address 1799.
		p.setSrc(1799);
		seraerialTransmit(p);
	}
	
	private void add2TextArea(String text){
			gui.add2TextArea(text);
	}

	/**
	 * Initialization of Plugin
	 */
	public void seraerialInit() {
		xmlHandler = new XMLHandler("nodelist.xml");
		xlsHandler = new XLSHandler();
		
		nodeList = xmlHandler.readNodeList();
		nodeList.setElementList();
		nodeList.setPrototypeCellValue("ID:XXX - Date: XXXXXXXXXXX");
		nodeList.setVisibleRowCount(25);

		gui = new GUI(nodeList);
		
		listener = new ButtonListener(nodeList, xlsHandler, xmlHandler, this, gui, 0);
		
		getTabItem("RangeCheck");
		Composite tabcontainer = getTabContainer(false);
		tabcontainer.setLayout(new FillLayout());
    
		///// AWT /////
		Composite myawtcontainer = new Composite(tabcontainer, SWT.EMBEDDED);
		myawtcontainer.setLayout(new FillLayout());
		// The SWT.EMBEDDED style on the parent composite is what lets SWT_AWT host this AWT frame
		// inside the tab.
		frame = SWT_AWT.new_Frame(myawtcontainer);
		frame.setLayout(new BorderLayout());	
		
		jp_center = gui.getGUI(listener, frame);
		frame.add(jp_center,BorderLayout.CENTER);
	}
							
	
	public class HandleThread extends Thread {
		public SerAerialPacket p = null;
		
		HandleThread(SerAerialPacket _p) {
			this.p = _p;
		}
			
		public void run() {
			int i;
			//variables for the calculation LQI/Packets
			int complete = 1, seqNo = 0, lqi = 0, tPower = 0, channel = 0; 
			boolean found = false;
			int index = 0;

			int typ = 0;
			int len = 0, structLength = 0;
			int j;
			int srcAdr = 0;
			//Numeration of the packets in the written file
			int count = 0;
			//srcAdr is the Address of the transmiting node, no is the node id in the node table

			byte[] content = this.p.getContent();
			len = this.p.getLen();
			srcAdr = this.p.getSrc();
			// The first payload byte is the packet type. An empty payload counts as type 0 and is
			// ignored.
			typ = content.length > 0 ? content[0] : 0;

			add2TextArea("Handling Packet:" + typ);
			
			switch(typ) {
			case 11: add2TextArea("Packet with 11 received" + srcAdr);
			break;
			case 22: add2TextArea("Packet with 22 received" + srcAdr);
			break;
			case 77: add2TextArea("********* End of Data *********");
			break;
			case 66: add2TextArea("Packet with 66 received" + srcAdr);
			break;
			case 55: add2TextArea("Packet with data received from " + srcAdr);
					 //write received data in datatable
					 //content[1] is the struct length, each struct starting at j holds:
					 //content[j+1]-content[j+2] is the srcAddr
					 //content[j+3]-content[j+4] is seqnr
					 //content[j+5] LQI
					 //content[j+6] Transmitting Power
					 //content[j+7] Channel
					 log.debug("Typ 55, len = " + len);

					 log.debug("length(content) = " + content.length);
				for(i = 0; i < content.length ; i++) {
					log.debug(" " + content[i]);
				}
				
				int no = 0;

				byte[] adrPByte = new byte[4];
				Byte zero = Byte.parseByte("0");
				count = 0;
				// A struct length of zero or less would stop j from advancing, so such a packet is
				// rejected before the loop.
				structLength = content.length > 1 ? content[1] : 0;
				log.debug("structlength = " + structLength);
				if (structLength <= 0) {
					add2TextArea("Packet from " + srcAdr + " has an invalid struct length: " + structLength);
					break;
				}
				//calculate the actually Packet.
				//attention: the number of packet us not equal with the no in the table, because multiple nodes can send the packets!
				for(j = 1; j < len - 7 && j + 7 < content.length; j = j + structLength) {
					log.debug("j= " + j);
					// Wert von Hexadezimal nach Integer wandeln
					adrPByte[3] = zero;
					adrPByte[2] = zero;
					adrPByte[1] = content[j+2];
					// The two-byte address is little-endian, low byte first, with the upper bytes
					// zeroed.
					adrPByte[0] = content[j+1];
					srcAdr = byte2int(adrPByte);
					log.debug( "srcAdr = " + srcAdr );
					adrPByte[3] = zero;
					adrPByte[2] = zero;
					adrPByte[1] = content[j+4];
					adrPByte[0] = content[j+3];
					seqNo = byte2int(adrPByte);
					log.debug( "seqNo = " + seqNo );
					// LQI is masked to 0-255. Power and channel stay signed, so negative powers
					// such as -30 keep their sign.
					lqi = content[j+5] & 0xFF;
					log.debug( "lqi = " + lqi );
					tPower = content[j+6];
					log.debug( "tPower = " + tPower );
					channel = content[j+7];
					log.debug( "channel = " + channel );
					
					//look for the corresponding table row
					for(i=0; i<nodeList.getListLength(); i++) {
						if (nodeList.getNode(i).getNodeAddr() == srcAdr) {
							index = i; 
							found = true;
							break;
						}
					}

					no = nodeList.getNode(index).getNodeID();
					int antennaType = nodeList.getNode(index).getAntennaType();
					double distance = nodeList.getNode(index).getRelativeDistance(listener.getLoadedNode());
					//get sheet to include packet data in corresponding table/sheet
					DataSheet tempSheet = listener.getLoadedNode().getSheet();
					// A sequence number of 65535 is never written.
					if (found && complete == 1 && seqNo != 65535){
												
						//write received data into corresponding table/sheet
						
						xlsHandler.fillRow(no, distance, antennaType, srcAdr , lqi, tPower, seqNo, tempSheet, channel);
					}	else {
						add2TextArea("packet " + count + " is not a complete data packet.");
					}
					// Zurücksetzen damit wenn ein anderes MAC kommt auch ein neuer Zaehlt anfaengt
					found = false;
					count = count + 1;
							

				}

			break;

			case 45: add2TextArea("CC_DatenNachricht erhalten");
			
			break;

			// Typ 44 has to be sended to initiate the test.
			case 44: if(!testStarted) {
						add2TextArea("Packet with 44 received from" + srcAdr); 
						//Set testStarted = true to disable entering typ 44
						testStarted = true;
					}
			 		break;
			default:
				break;
			}

		}
	}
	/**
	 * this is the handler for all incoming packets
	 */
	public void seraerialHandlePacket(SerAerialPacket p) {
			// run() is called directly, so packets are handled one after another on the caller's
			// thread.
			new HandleThread(p).run();
	}


	/**
	 * shuts down the plugin
	*/
	public void seraerialShutdown() {
		frame.setVisible(false);
		frame.dispose();

	}

	@Override
	public String getDescription() {
		return "Measurement of the LQI in relation to the node position";
	}

	@Override
	public String getName() {
		return "RangeCheck";
	}

	/**
	 * this should handle Confirm-packets
	 * 
	 * @param p
	 */
	public void seraerialHandleConfirm(SerAerialPacket p) {

	}
	
}
