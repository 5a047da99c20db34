package ishell.plugins.NanoRangeCheck;

import ishell.device.MacAddress;
import ishell.device.MessagePacket;
import ishell.gui.ErrorMessage;
import ishell.plugins.Plugin;
import ishell.util.Logging;

import java.io.BufferedReader;
import java.io.FileReader;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Vector;

import org.apache.log4j.Category;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Range check of Nano nodes. Type 110 packets carry a ranging result: source MAC (8 bytes),
 * destination MAC (8 bytes) and the measured distance in metres (float, big-endian). A result
 * whose source or destination is the MAC of the selected node is recorded for that node.
 */
public class PluginNanoRangeCheck extends Plugin {

	private static Category log = Logging.get(PluginNanoRangeCheck.class);

	private static final int RANGING = 110;
	private static final int RANGING_LENGTH = 20;

	/** The rows of the table, in the same order */
	Vector<Node> nodes = new Vector<Node>();

	ActionClasses actions = new ActionClasses(this);
	AddNodeAction addNodeAction = new AddNodeAction();
	private NanoWriter writer = new NanoWriter();

	private Display display;
	Table table;

	@Override
	public int[] init() {
		getTabItem(getName());
		Composite c = getTabContainer(true);
		c.setLayout(new FillLayout());
		display = c.getDisplay();

		addToolBarAction(actions.newProjectAction);
		addToolBarAction(actions.openProjectAction);
		addToolBarAction(actions.saveProjectAction);
		addToolBarAction(actions.clearAction);
		addToolBarAction(addNodeAction);

		table = new Table(c, SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		for (String name : new String[] {"ID", "Type", "MAC", "Real range", "Measured range", "Status", "Packets"}) {
			TableColumn col = new TableColumn(table, SWT.LEFT);
			col.setText(name);
			col.setWidth(name.equals("MAC") ? 170 : 130);
		}
		refresh();

		return new int[] {RANGING};
	}

	@Override
	public void receivePacket(MessagePacket p) {
		if (p.getType() != RANGING)
			return;
		byte[] c = p.getContent();
		if (c.length < RANGING_LENGTH) {
			log.warn("Dropping a ranging result of " + c.length + " bytes, expected " + RANGING_LENGTH);
			return;
		}
		final MacAddress src = new MacAddress(Arrays.copyOfRange(c, 0, 8));
		final MacAddress dest = new MacAddress(Arrays.copyOfRange(c, 8, 16));
		final double distance = ByteBuffer.wrap(c, 16, 4).getFloat();
		display.asyncExec(new Runnable() {
			public void run() {
				if (!table.isDisposed())
					addResult(src, dest, distance);
			}
		});
	}

	/**
	 * Records the result for the selected node if it is the source or the destination. The ID of
	 * that side is set, the other side's ID stays null. Runs on the UI thread.
	 */
	private void addResult(MacAddress src, MacAddress dest, double distance) {
		int i = table.getSelectionIndex();
		if (i < 0) {
			log.debug("No node selected, ranging result dropped");
			return;
		}
		Node n = nodes.get(i);
		boolean isSource = sameMac(src, n.getNodeMac());
		if (!isSource && !sameMac(dest, n.getNodeMac()))
			return;
		n.getMeasure_values().add(new NanoDataPacket(dest, src, isSource ? null : n.getNodeID(),
				isSource ? n.getNodeID() : null, n.getReal_range(), distance));
		update(n);
		refresh();
	}

	private static boolean sameMac(MacAddress a, MacAddress b) {
		return Arrays.equals(a.getMacBytes(), b.getMacBytes());
	}

	/**
	 * Sets the packet count, the mean measured range and the status from the measure values.
	 */
	private void update(Node n) {
		double sum = 0.0;
		for (NanoDataPacket d : n.getMeasure_values())
			sum += d.getExp_distance();
		int count = n.getMeasure_values().size();
		n.setPackets(count);
		n.setExp_range(count == 0 ? 0.0 : sum / count);
		n.setStatus(count == 0 ? "" : "measured");
	}

	/**
	 * Shows the nodes in the table, keeping the selection.
	 */
	private void refresh() {
		table.setItemCount(nodes.size());
		for (int i = 0; i < nodes.size(); i++) {
			Node n = nodes.get(i);
			table.getItem(i).setText(new String[] {n.getNodeID(), n.getType(), n.getMacString(),
					String.format("%.2f", n.getReal_range()), String.format("%.3f", n.getExp_range()),
					n.getStatus(), "" + n.getPackets()});
		}
	}

	void newProject() {
		nodes.clear();
		refresh();
	}

	void clearData() {
		for (Node n : nodes) {
			n.getMeasure_values().clear();
			update(n);
		}
		refresh();
	}

	void saveProject() {
		FileDialog dialog = new FileDialog(table.getShell(), SWT.SAVE);
		dialog.setText("Save Project");
		dialog.setFilterExtensions(new String[] {"*.csv", "*"});
		String fileName = dialog.open();
		if (fileName != null)
			saveProject(fileName);
	}

	/**
	 * Writes the results of all nodes into the file.
	 */
	void saveProject(String fileName) {
		Vector<NanoDataPacket> all = new Vector<NanoDataPacket>();
		for (Node n : nodes) {
			all.addAll(n.getMeasure_values());
			n.setSaved(true);
		}
		writer.createFile(fileName);
		writer.writeData(all, writer.getFile());
		log.debug("Saved " + all.size() + " results to " + fileName);
	}

	void openProject() {
		FileDialog dialog = new FileDialog(table.getShell(), SWT.OPEN);
		dialog.setText("Open Project");
		dialog.setFilterExtensions(new String[] {"*.csv", "*"});
		String fileName = dialog.open();
		if (fileName != null)
			openProject(fileName);
	}

	/**
	 * Reads a file that saveProject wrote. Each result goes to the node given by the side whose ID
	 * is set and its real range; the node type is not in the file.
	 */
	void openProject(String fileName) {
		newProject();
		try {
			BufferedReader in = new BufferedReader(new FileReader(fileName));
			try {
				// the first line is the header
				String line = in.readLine();
				while ((line = in.readLine()) != null) {
					String[] f = line.split(";");
					boolean isSource = !"null".equals(f[0]);
					String id = isSource ? f[0] : f[2];
					MacAddress mac = parseMac(isSource ? f[1] : f[3]);
					Double real = Double.valueOf(f[4]);
					Node node = null;
					for (Node n : nodes)
						if (n.getNodeID().equals(id) && sameMac(n.getNodeMac(), mac) && n.getReal_range().equals(real))
							node = n;
					if (node == null) {
						node = new Node(id, "", mac, real);
						nodes.add(node);
					}
					node.getMeasure_values().add(new NanoDataPacket(parseMac(f[3]), parseMac(f[1]),
							isSource ? null : id, isSource ? id : null, real, Double.valueOf(f[5])));
				}
			} finally {
				in.close();
			}
		} catch (Exception e) {
			log.warn("Unable to open project " + fileName + ": " + e, e);
			ErrorMessage.getInstance().displayError(e);
		}
		for (Node n : nodes) {
			n.setSaved(true);
			update(n);
		}
		refresh();
	}

	private static MacAddress parseMac(String hex) {
		return new MacAddress(Long.parseUnsignedLong(hex.substring(2), 16));
	}

	@Override
	public void shutdown() {
	}

	@Override
	public String getName() {
		return "Nano RangeCheck";
	}

	@Override
	public String getDescription() {
		return "Records the ranges that Nano nodes measure and compares them with the real ranges.";
	}

	class AddNodeAction extends Action {
		AddNodeAction() {
			setText("Add node");
			setToolTipText("Add nodes; a range of min:max:step adds one node per step");
		}

		public void run() {
			NodeDialog dialog = new NodeDialog(table.getShell());
			dialog.setText("Add node");
			nodes.addAll(dialog.open());
			refresh();
		}
	}
}
