package ishell.plugins.NanoRangeCheck;

import ishell.gui.MacAddressComponent;

import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Modal dialog that edits one Node and returns the nodes created from it. The range field takes a
 * single value or "min:max:step".
 */
public class NodeDialog extends Dialog {
	private Button btnOkay;
	private Button btnCancel;
	private Node node;
	private Composite container;
	private Group id_node;
	private Text id_node_text;
	private Group type_node;
	private Text type_node_text;
	private Group range_node;
	private Text range_node_text;
	private MacAddressComponent mac;
	private double max_range;
	private double min_range;
	private double intervall;
	
	/**
	 * Not cleared between calls, so every open() appends to the same list.
	 */
	Vector<Node> nodes = new Vector<Node>();
	/**
	 * Create the dialog.
	 */
	public Vector<Node> open(){
		final Shell shell=new Shell(getParent(),SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText(getText());
		shell.setLayout(new GridLayout(1,true));
		
		container = new Composite(shell,SWT.NONE);
		container.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL));
		container.setLayout(new GridLayout(1,true));
		
		Composite buttons = new Composite(shell,SWT.NONE);
		buttons.setLayout(new GridLayout(2,false));
		buttons.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
		
		//now the content container
		id_node = new Group(container, SWT.NONE);
		id_node.setLayout(new GridLayout(1, false));
		id_node.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		id_node.setText("ID");
		id_node_text = new Text(id_node,SWT.BORDER);
		id_node_text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// SWT Text.setText rejects null, so the node's ID, type and real range must be non-null.
		id_node_text.setText(node.getNodeID());
		
		type_node = new Group(container, SWT.NONE);
		type_node.setLayout(new GridLayout(1, false));
		type_node.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		type_node.setText("Type");
		type_node_text = new Text(type_node,SWT.BORDER);
		type_node_text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		type_node_text.setText(node.getType());
		
		mac = new MacAddressComponent(container,"MacAddress");
		mac.setMac(node.getNodeMac());
				
		range_node = new Group(container,SWT.NONE);
		range_node.setLayout(new GridLayout(1, false));
		range_node.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		range_node.setText("Range (meter)");
		range_node_text = new Text(range_node,SWT.BORDER);
		range_node_text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		range_node_text.setText(node.getReal_range().toString());
		
		btnOkay = new Button(buttons, SWT.PUSH);
		btnOkay.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL));
		btnOkay.setText("Ok");
		
		btnCancel = new Button(buttons, SWT.PUSH);
		btnCancel.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL));
		btnCancel.setText("Cancel");
		
		Listener l = new Listener(){
			public void handleEvent(Event event) {
				// Cancel adds nothing and drops the edited node, so getNode() then returns null.
				if(event.widget==btnCancel)
					node=null;
				if(event.widget==btnOkay){
					node.setNodeID(id_node_text.getText());
					node.setType(type_node_text.getText());
					node.setNodeMac(mac.getMac());
					// "min:max:step" creates one node per range step
					try {
						if(range_node_text.getText().contains(":")){
							String[] entries=range_node_text.getText().split(":");
							// Any count other than three fields adds nothing, yet the dialog still
							// closes. For example, "1:3:0.5" gives five nodes at 1.0, 1.5, 2.0, 2.5
							// and 3.0.
							if(entries.length==3){
								min_range=Double.parseDouble(entries[0]);
								max_range=Double.parseDouble(entries[1]);
								intervall=Double.parseDouble(entries[2]);
								System.out.println(min_range + ":" + max_range + ":" + intervall);
								// A step of zero or less, or a min above max, gives no nodes. Each range
								// is min + i*step, so rounding errors do not add up, and max is kept when
								// it is missed by less than a millionth of a step.
								for(int i=0;intervall>0 && min_range+i*intervall<=max_range+intervall/1e6;i++){
									double d=min_range+i*intervall;
									node.setNodeID(id_node_text.getText());
									node.setType(type_node_text.getText());
									node.setNodeMac(mac.getMac());
									node.setReal_range(d);
									// A copy is added because node is reused on each step. Adding node
									// itself would leave every entry at the last range.
									nodes.add(new Node(node));
								}
							}
						} else {
							node.setReal_range(Double.parseDouble(range_node_text.getText()));
							// Here node itself is added, so later edits through getNode() change the
							// returned entry.
							nodes.add(node);
						}
					} catch (NumberFormatException e) {
						// Text that is no number adds nothing, and the dialog closes as for a wrong
						// field count.
					}
				}
				// Closing disposes the shell, which ends the loop in open().
				shell.close();
			}
		};
		btnOkay.addListener(SWT.Selection, l);
		btnCancel.addListener(SWT.Selection,l);
		
		shell.pack();
		shell.open();
		
		Display display = getParent().getDisplay();
		// Closing by the title bar also ends this loop, with node kept and nothing added.
		while(!shell.isDisposed()){
			if(!display.readAndDispatch())
				display.sleep();
		}
		return nodes;
	}
	
	public NodeDialog(Shell parent){
		super(parent);	
		node=new Node();
	}

	/**
	 * @return the btnOkay
	 */
	public Button getBtnOkay() {
		return btnOkay;
	}

	/**
	 * @param btnOkay the btnOkay to set
	 */
	public void setBtnOkay(Button btnOkay) {
		this.btnOkay = btnOkay;
	}

	/**
	 * @return the btnCancel
	 */
	public Button getBtnCancel() {
		return btnCancel;
	}

	/**
	 * @param btnCancel the btnCancel to set
	 */
	public void setBtnCancel(Button btnCancel) {
		this.btnCancel = btnCancel;
	}

	/**
	 * @return the node
	 */
	public Node getNode() {
		return node;
	}

	/**
	 * @param node the node to set
	 */
	public void setNode(Node node) {
		this.node = node;
	}

	/**
	 * @return the container
	 */
	public Composite getContainer() {
		return container;
	}

	/**
	 * @param container the container to set
	 */
	public void setContainer(Composite container) {
		this.container = container;
	}

	/**
	 * @return the id_node
	 */
	public Group getId_node() {
		return id_node;
	}

	/**
	 * @param id_node the id_node to set
	 */
	public void setId_node(Group id_node) {
		this.id_node = id_node;
	}

	/**
	 * @return the id_node_text
	 */
	public Text getId_node_text() {
		return id_node_text;
	}

	/**
	 * @param id_node_text the id_node_text to set
	 */
	public void setId_node_text(Text id_node_text) {
		this.id_node_text = id_node_text;
	}

	/**
	 * @return the type_node
	 */
	public Group getType_node() {
		return type_node;
	}

	/**
	 * @param type_node the type_node to set
	 */
	public void setType_node(Group type_node) {
		this.type_node = type_node;
	}

	/**
	 * @return the type_node_text
	 */
	public Text getType_node_text() {
		return type_node_text;
	}

	/**
	 * @param type_node_text the type_node_text to set
	 */
	public void setType_node_text(Text type_node_text) {
		this.type_node_text = type_node_text;
	}

	/**
	 * @return the range_node
	 */
	public Group getRange_node() {
		return range_node;
	}

	/**
	 * @param range_node the range_node to set
	 */
	public void setRange_node(Group range_node) {
		this.range_node = range_node;
	}

	/**
	 * @return the range_node_text
	 */
	public Text getRange_node_text() {
		return range_node_text;
	}

	/**
	 * @param range_node_text the range_node_text to set
	 */
	public void setRange_node_text(Text range_node_text) {
		this.range_node_text = range_node_text;
	}

	/**
	 * @return the mac
	 */
	public MacAddressComponent getMac() {
		return mac;
	}

	/**
	 * @param mac the mac to set
	 */
	public void setMac(MacAddressComponent mac) {
		this.mac = mac;
	}
}
