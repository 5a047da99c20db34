package ishell.plugins.seraerial.rangeCheck;

import ishell.util.Logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Category;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Reads and writes one node list file as XML; the path is fixed per instance by the constructor.
 */
public class XMLHandler {
	
	private static Category log = Logging.get(XMLHandler.class);
	/**
	 * Der Dateiname der gelesen, bzw geschrieben werden soll
	 */
	private String filename;
	
	/**
	 * Konstruktor von XMLHandler
	 * @param a_filename
	 */
	public XMLHandler(String a_filename){
		filename=a_filename;
	}
	
	/**
	 * liest eine XML-Datei und liefert eine ElementList zurück in welche die einzelnen Knoten
	 * in der Reihenfolge, wie sie in der Datei abgespeichert waren, hinterlegt sind. A file that
	 * is missing or cannot be parsed gives an empty list.
	 * 
	 * @return ElementList
	 */
	public ElementList readNodeList(){
		 
			ElementList elementList = new ElementList();
			
			  // parseFile returns null when the file is missing or cannot be parsed
			  Document document = parseFile(filename);
			  if (document == null)
				  return elementList;
		 	  Node rootNode = document.getDocumentElement();
			  NodeList list = rootNode.getChildNodes();
			  
			  // Every child of the root is taken as a node element, and its children are read by
			  // position, not by name. The file must hold no whitespace or comment nodes between
			  // elements, as files written by writeNodeList do.
			  for (int i = 0; i < list.getLength(); i++) {
				 				 
			      Node node = list.item(i);
			      SensorNode sensorNode = new SensorNode();
			      // Twelve child elements are expected in the order writeNodeList emits them; with
			      // fewer, knotenDatum becomes null and a NullPointerException follows.
			      Node knotenDatum = node.getFirstChild();
			      
			      // Integer.valueOf throws NumberFormatException for non-numeric text or values
			      // outside the int range; it is not caught in this method.
			      sensorNode.setNodeID(Integer.valueOf(knotenDatum.getTextContent()));
			      knotenDatum = knotenDatum.getNextSibling();
			      
			      sensorNode.setNodeType(String.valueOf(knotenDatum.getTextContent()));
			      knotenDatum = knotenDatum.getNextSibling();
			      
			      sensorNode.setNodeAddr(Integer.valueOf(knotenDatum.getTextContent()));
			      knotenDatum = knotenDatum.getNextSibling();
			      
			      sensorNode.setXCoord(Integer.valueOf(knotenDatum.getTextContent()));
			      knotenDatum = knotenDatum.getNextSibling();
			      
			      sensorNode.setYCoord(Integer.valueOf(knotenDatum.getTextContent()));
			      knotenDatum = knotenDatum.getNextSibling();
			  
			      sensorNode.setZCoord(Integer.valueOf(knotenDatum.getTextContent()));
			      knotenDatum = knotenDatum.getNextSibling();
			      
				  sensorNode.setMinTransmittingPower(Integer.valueOf(knotenDatum.getTextContent()));
			      knotenDatum = knotenDatum.getNextSibling();		      
			      
			      sensorNode.setMaxTransmittingPower(Integer.valueOf(knotenDatum.getTextContent()));
			      knotenDatum = knotenDatum.getNextSibling();		   
			    			      
			      sensorNode.setAntennaType(Integer.valueOf(knotenDatum.getTextContent()));
			      knotenDatum = knotenDatum.getNextSibling();
			      
			      sensorNode.setChannelHoppingMode(Integer.valueOf(knotenDatum.getTextContent()));
			      knotenDatum = knotenDatum.getNextSibling();
			      
			      sensorNode.setChannel(Integer.valueOf(knotenDatum.getTextContent()));
			      knotenDatum = knotenDatum.getNextSibling();
			      
			      sensorNode.setPacketNumber(Integer.valueOf(knotenDatum.getTextContent()));
			      
			      elementList.addNode(sensorNode);
			  }

		return elementList;    
	}
	
	/**
	 * erstellt eine XML Datei, wie sie oben ausgelesen wurde
	 * 
	 * @param a_ElementList
	 * @return false if the file could not be built or written
	 */
	public boolean writeNodeList(ElementList a_ElementList){
		 // Every exception in building or writing is caught, and false is returned.
		 try {
		 
			 	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				Document doc = db.newDocument();
		 
				Node nodeListElement = doc.createElement("nodelist");
		 
				// The element order below must stay in step with the sibling order in
				// readNodeList. Element names are never read back, so renaming one is harmless but
				// reordering is not.
				for (int i=0;i<a_ElementList.getListLength();i++){
					
					SensorNode sensor = a_ElementList.getNode(i);
								
					Node nodeElement = doc.createElement("node");
					Node idElement = doc.createElement("nodeID");
					idElement.appendChild(doc.createTextNode(Integer.toString(sensor.getNodeID())));
					nodeElement.appendChild(idElement);
					
					Node typeElement = doc.createElement("nodeType");
					typeElement.appendChild(doc.createTextNode(sensor.getNodeType()));
					nodeElement.appendChild(typeElement);
					
					Node addrElement = doc.createElement("nodeaddress");
					addrElement.appendChild(doc.createTextNode(Integer.toString(sensor.getNodeAddr())));
					nodeElement.appendChild(addrElement);
					
					Node xCooElement = doc.createElement("xcoord");
					xCooElement.appendChild(doc.createTextNode(Integer.toString(sensor.getXCoord())));
					nodeElement.appendChild(xCooElement);
					
					Node yCooElement = doc.createElement("ycoord");
					yCooElement.appendChild(doc.createTextNode(Integer.toString(sensor.getYCoord())));
					nodeElement.appendChild(yCooElement);

					Node zCooElement = doc.createElement("zcoord");
					zCooElement.appendChild(doc.createTextNode(Integer.toString(sensor.getZCoord())));
					nodeElement.appendChild(zCooElement);
					
					Node minTransElement = doc.createElement("mintransmittingpower");
					minTransElement.appendChild(doc.createTextNode(Integer.toString(sensor.getMinTransmittingPower())));
					nodeElement.appendChild(minTransElement);

					Node maxTransElement = doc.createElement("maxtransmittingpower");
					maxTransElement.appendChild(doc.createTextNode(Integer.toString(sensor.getMaxTransmittingPower())));
					nodeElement.appendChild(maxTransElement);
								
					Node antennatypeElement = doc.createElement("antennatype");
					antennatypeElement.appendChild(doc.createTextNode((Integer.toString(sensor.getAntennaType()))));
					nodeElement.appendChild(antennatypeElement);
									
					Node channelHoppingElement = doc.createElement("ChannelHoppingMode");
					channelHoppingElement.appendChild(doc.createTextNode(Integer.toString(sensor.getChannelHoppingMode())));
					nodeElement.appendChild(channelHoppingElement);
					
					// Holds the channel value despite the element name; readNodeList maps the
					// eleventh child to setChannel.
					Node channelElement = doc.createElement("frequency");
					channelElement.appendChild(doc.createTextNode(Integer.toString(sensor.getChannel())));
					nodeElement.appendChild(channelElement);
						
					Node packageElement = doc.createElement("packagenumber");
					packageElement.appendChild(doc.createTextNode(Integer.toString(sensor.getPacketNumber())));
					nodeElement.appendChild(packageElement);
					
					nodeListElement.appendChild(nodeElement);
				
				}
									
				// The root is attached only after all children are built; an empty list gives an
				// empty nodelist element.
				doc.appendChild(nodeListElement);    

				return writeFile(doc, filename);
				
			} catch (Exception ex) {
				
				/*Fehler*/
			}
		 return false;
   }
	
	/**
	 * Methode um die Datei vom Dateinamen Parameter auszulesen
	 * 
	 * @param a_fileName
	 * 
	 * @return XML-Document
	 */
	private Document parseFile(String a_fileName) {
	    // Stays null on any parse, configuration or I/O error; these errors reach only the debug
	    // log and standard error.
	    Document doc = null;

	
	      DocumentBuilderFactory dbf = 
	        DocumentBuilderFactory.newInstance();
	      
	      // If the parser does not support this feature, setFeature throws
	      // ParserConfigurationException and no parsing happens.
	      try {
	        // Reject DOCTYPE declarations so no external entities get resolved
	        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

	        // Parse the document
	    	DocumentBuilder db = dbf.newDocumentBuilder();
 	    	doc = db.parse(new File(filename));
	      }
	      catch (SAXParseException spe) {
	        // Error generated by the parser
	        log.debug("\n** Parsing error" + ", line " 
	           + spe.getLineNumber() + ", uri " + spe.getSystemId());
	        log.debug("   " + spe.getMessage() );
	        
	        // Use the contained exception, if any
	        Exception  x = (spe.getException() != null) ? spe.getException() : spe;
	        x.printStackTrace();
	      }
	      catch (SAXException sxe) {
	        // Error generated by this application
	        // (or a parser-initialization error)
	        Exception  x = (sxe.getException() != null) ? sxe.getException() : sxe;
	        x.printStackTrace();
	      }
	      catch (ParserConfigurationException pce) {
	        // Parser with specified options cannot be built
	        pce.printStackTrace();
	      }
	      catch (IOException ioe) {
	        // I/O error
	        ioe.printStackTrace();
	      }

	    return doc;
	    
	}
	
	private boolean writeFile(Document a_doc, String a_fileName) {
		
		// This step is necessary to output the tree as XML
	      try {
	        // Create transformer factory
	        TransformerFactory factory = TransformerFactory.newInstance();
	        
	        // Use the factory to create a transformer
	        Transformer transformer = factory.newTransformer();
	        
	        // Use the transformer to write the document tree
	        // to an output stream.
	        DOMSource source = new DOMSource(a_doc);
	        FileOutputStream out = new FileOutputStream(new File(filename));
	        StreamResult result = new StreamResult(out);
	        // A default transformer writes no indentation, which keeps the file free of whitespace
	        // text nodes that readNodeList would otherwise read as elements.
	        transformer.transform(source, result);
	        out.close();
	        return true;
	      }
	      catch (TransformerConfigurationException tce) {
	        // Error creating the transformer
	        log.debug ("\n** Transformer Factory error");
	        log.debug("   " + tce.getMessage() );

	        // Use the contained exception, if any
	        Throwable  x = (tce.getException() != null) ? tce.getException() : tce;
	        x.printStackTrace();
	      }
	      catch (TransformerException te) {
	        // Error during the transformation
	        log.debug ("\n** Transformation error");
	        log.debug("   " + te.getMessage() );

	        // Use the contained exception, if any
	        Throwable  x = (te.getException() != null) ? te.getException() : te;
	        x.printStackTrace();
	      }catch (Exception ex) {
	    	  // Other failures, such as a file that cannot be opened
	    	  log.warn("Unable to write " + filename + ": " + ex, ex);
	      }
	      return false;
	}
	
}
