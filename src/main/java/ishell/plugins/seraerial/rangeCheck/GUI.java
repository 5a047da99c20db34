/*
 * Builds the range-check main panel and keeps references to its parts so callers can reach the
 * form, the node sequence and the status log. A GridBagLayout arranges the parts in three columns.
 * Column 0 holds a spacer over rows 0–1. Column 1 holds the node form above the action buttons,
 * and column 2 holds the node list above the node-menu buttons. Rows 2 and 3 span all three
 * columns, with the node-sequence strip and the scrolling status log. The getters return null
 * until getGUI runs, and each getGUI call rebuilds every part except the node list.
 */
package ishell.plugins.seraerial.rangeCheck;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class GUI{

	private JPanel gui;
	private JTextArea jtaStatus;
	private JScrollPane jsp_status;
	private FormularPanel fpNodes;
	private ButtonPanel bpNodeAction;
	private ButtonPanel bpNodeMenu;
	private ElementList nodeList;
	private NodeSequence nodeSequence;

	/**
	 * The caller supplies the node list and it is kept across rebuilds. Its length when createGUI
	 * runs fixes how many sequence labels exist.
	 */
	public GUI(ElementList nodeList)
	{
		super();
		this.nodeList = nodeList;
	}

	public FormularPanel getFormularFields()
	{
		return fpNodes;
	}

	public NodeSequence getNodeSequence()
	{
		return nodeSequence;
	}

	public JTextArea getTextArea()
	{
		return jtaStatus;
	}

	/**
	 * The newest message goes on top: msg is placed in front of the old text, and the caret moves
	 * to 0 so the view shows the start.
	 */
	public void add2TextArea(String msg)
	{
		String text = jtaStatus.getText();
		text = msg + "\n" + text; 
		jtaStatus.setText(text);
		jtaStatus.setCaretPosition(0);
	}

	public JPanel getGUI(ButtonListener btListener, Frame frame)
	{
		createGUI(btListener, frame);
		return gui;
	}

	private void createGUI(ButtonListener btListener, Frame frame)
	{
		//Panel gui erzeugen
		gui = new JPanel();
		GridBagLayout gbLayout = new GridBagLayout();
		GridBagConstraints gbConstraints = new GridBagConstraints();
		gui.setLayout(gbLayout);

		// Fourteen rows. Indices 0–13 must match those used by defineTextFieldAt and
		// setTextInField here, and by any code reading fields through getFormularFields.
		fpNodes = new FormularPanel(14);
		fpNodes.defineTextFieldAt(0, "NodeID", 400, 200, 400,200);
		fpNodes.defineTextFieldAt(1, "NodeType", 400, 200, 400,200);
		fpNodes.defineTextFieldAt(2, "NodeAddr", 400, 200, 400,200);
		fpNodes.defineTextFieldAt(3, "X-Coord", 400, 200, 400,200);
		fpNodes.defineTextFieldAt(4, "Y-Coord", 400, 200, 400,200);
		fpNodes.defineTextFieldAt(5, "Z-Coord", 400, 200, 400,200);
		fpNodes.defineTextFieldAt(6, "Transmitting Power-Min", 400, 200, 400,200);
		fpNodes.defineTextFieldAt(7, "Transmitting Power-Max", 400, 200, 400,200);
		fpNodes.defineTextFieldAt(8, "ID of next Node", 400, 200, 400,200);
		fpNodes.defineTextFieldAt(9, "Type of Antenna", 400, 200, 400,200);
		fpNodes.defineTextFieldAt(10, "ChannelHoppingMode", 400, 200, 400,200);
		fpNodes.defineTextFieldAt(11, "Frequency", 400, 200, 400,200);
		fpNodes.defineTextFieldAt(12, "Number of Packets", 400, 200, 400,200);
		fpNodes.defineTextFieldAt(13, "Description", 400, 200, 400,200);


		// The panel is built before the hint texts are set. This works because the panel holds the
		// same JTextField objects that setTextInField changes.
		JPanel pl1 = fpNodes.getFormular(400, 200);


		fpNodes.setTextInField(0, "ID des Knoten");
		fpNodes.setTextInField(1, "ChipTyp");
		fpNodes.setTextInField(2, "Adresse(Mac) des Knotens (Dezimal)");
		fpNodes.setTextInField(3, "X-Koordinate des Knoten");
		fpNodes.setTextInField(4, "Y-Koordinate des Knoten");
		fpNodes.setTextInField(5, "Z-Koordinate des Knotens");
		fpNodes.setTextInField(6, "minimale Powerstufe");
		fpNodes.setTextInField(7, "maximale Powerstufe");
		fpNodes.setTextInField(8, "ID des nachfolgende Knotens");
		fpNodes.setTextInField(9, "Antennentyp");
		fpNodes.setTextInField(10, "ChannelHopping: 0 normal, 1 zeitgesteuert");
		fpNodes.setTextInField(11, "Start-Channel");
		fpNodes.setTextInField(12, "Anzahl der zu sendenen Pakete");
		fpNodes.setTextInField(13, "Beschreibung der Messung (vor 'write File' ausfüllen)");

		// One GridBagConstraints object is reused for every component.
		// GridBagLayout.setConstraints stores a copy, so each component keeps the values set just
		// before its own call. Every field is reassigned each time so that no value carries over
		// from the previous component.
		gbConstraints.fill = GridBagConstraints.BOTH;
		gbConstraints.gridx = 1; 
		gbConstraints.gridy = 0; 
		gbConstraints.gridwidth = 1; 
		gbConstraints.gridheight = 1;
		gbLayout.setConstraints(pl1, gbConstraints);
		gui.add(pl1);

		bpNodeAction = new ButtonPanel(6);
		bpNodeAction.defineButtonAt(0, "config Node", 120, 20, btListener);
		bpNodeAction.defineButtonAt(1, "start Test", 120, 20, btListener);
		bpNodeAction.defineButtonAt(2, "get Data", 120, 20, btListener);
		bpNodeAction.defineButtonAt(3, "write File", 120, 20, btListener);
		bpNodeAction.defineButtonAt(4, "delete Flash", 120, 20, btListener);
		bpNodeAction.defineButtonAt(5, "Reset", 120, 20, btListener);

		JPanel pl3 = bpNodeAction.getButtonPanel(0);

		gbConstraints.fill = GridBagConstraints.BOTH;
		gbConstraints.gridx = 1; 
		gbConstraints.gridy = 1; 
		gbConstraints.gridwidth = 1; 
		gbConstraints.gridheight = 1;
		gbLayout.setConstraints(pl3, gbConstraints);
		gui.add(pl3);


		// NodeSequence gets listLength+2 labels. If nodes are added to the list later,
		// add2Sequence shows only as many nodes as there are labels.
		nodeSequence = new NodeSequence(nodeList.getListLength());
		JPanel nodesequ = nodeSequence.getNodeSequence();

		gbConstraints.fill = GridBagConstraints.BOTH;
		gbConstraints.gridx = 0;
		gbConstraints.gridy = 2;
		gbConstraints.gridwidth = 3; 
		gbConstraints.gridheight = 1;
		gbLayout.setConstraints(nodesequ, gbConstraints);
		gui.add(nodesequ);

		// JTextArea erzeugen
		jtaStatus = new JTextArea();
		jtaStatus.setLineWrap(true);
		jtaStatus.setWrapStyleWord(true);
		// jtaStatus in JScrollPane jsp_status schachteln --> ScrollBalken
		jsp_status = new JScrollPane(jtaStatus);
		jsp_status.setPreferredSize(new Dimension(600, 120));

		gbConstraints.fill = GridBagConstraints.BOTH;
		gbConstraints.gridx = 0;
		gbConstraints.gridy = 3;
		gbConstraints.gridwidth = 3; 
		gbConstraints.gridheight = 1;
		gbLayout.setConstraints(jsp_status, gbConstraints);
		gui.add(jsp_status);

		
		//Panel pl2 erzeugen
		JPanel pl2 = new JPanel();
		pl2.setPreferredSize(new java.awt.Dimension(10, 60));
		gbConstraints.fill = GridBagConstraints.BOTH;
		gbConstraints.gridx = 0; 
		gbConstraints.gridy = 0; 
		gbConstraints.gridwidth = 1; 
		gbConstraints.gridheight = 2;
		gbLayout.setConstraints(pl2, gbConstraints);
		gui.add(pl2);

		// Gui-Bereich Knotenliste
		gbConstraints.fill = GridBagConstraints.BOTH;
		gbConstraints.gridx = 2;
		gbConstraints.gridy = 0;
		gbConstraints.gridwidth = 1; 
		gbConstraints.gridheight = 1;

		// btListener is registered as a mouse listener on the node list and is also passed to
		// every button definition, so one object receives both kinds of event.
		nodeList.addMouseListener(btListener);
		gbLayout.setConstraints(nodeList, gbConstraints);
		gui.add(nodeList);

		// Panel pl_left (Button-Leiste unter der Knotenliste): JButtons
		bpNodeMenu = new ButtonPanel(6);
		bpNodeMenu.defineButtonAt(0, "Load Node", 120, 20, btListener);
		bpNodeMenu.defineButtonAt(1, "Save Node", 120, 20, btListener);
		bpNodeMenu.defineButtonAt(2, "New Node", 120, 20, btListener);
		bpNodeMenu.defineButtonAt(3, "Delete Node", 120, 20, btListener);
		bpNodeMenu.defineButtonAt(4, "Add NodeAdr", 120, 20, btListener);
		bpNodeMenu.defineButtonAt(5, "Nodelist", 120, 20, btListener);

		JPanel pl_left = bpNodeMenu.getButtonPanel(1);

		// Jpanel pl_left zum Panel gui hinzufügen
		gbConstraints.fill = GridBagConstraints.BOTH;
		gbConstraints.gridx = 2; 
		gbConstraints.gridy = 1; 
		gbConstraints.gridwidth = 1; 
		gbConstraints.gridheight = 1;
		gbLayout.setConstraints(pl_left, gbConstraints);
		gui.add(pl_left);



	}

}
