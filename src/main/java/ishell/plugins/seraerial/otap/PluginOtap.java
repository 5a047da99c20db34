/*
 * Builds an SWT tab where the user picks a .bin file and node ids. Start reads and checks both,
 * creates an OtapFlasher thread and fills a table with one row per node. The flasher reports
 * progress from its own thread through otapFlashUpdate and otapDone, which move the widget work
 * onto the UI thread with asyncExec. Received packets are passed to the current flasher; Cancel
 * and shutdown both call cancel on it.
 */
package ishell.plugins.seraerial.otap;

import ishell.gui.ErrorMessage;
import ishell.plugins.seraerial.SerAerialPacket;
import ishell.plugins.seraerial.SerAerialPlugin;
import ishell.util.Logging;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.log4j.Category;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * Programs a .bin file into one or more nodes over the air (OTAP).
 */
public class PluginOtap extends SerAerialPlugin implements OtapFlasherListener {

	private static Category log = Logging.get(PluginOtap.class);

	private Composite mainPanel = null;

	Text fileText = null;

	Text idsText = null;

	Button startButton = null;

	Button cancelButton = null;

	Table table = null;

	/**
	 * Null before the first Start and replaced on each later one; Cancel, received packets and
	 * shutdown all act on whichever flasher it holds at that moment.
	 */
	private OtapFlasher flasher = null;

	@Override
	public void seraerialInit() {
		getTabItem(getName());
		mainPanel = getTabContainer(false);
		// Three columns: a label, an input that takes the spare width, and a third cell for a
		// button or a filler.
		mainPanel.setLayout(new GridLayout(3, false));

		new Label(mainPanel, SWT.NONE).setText(".bin file");
		fileText = new Text(mainPanel, SWT.BORDER);
		fileText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Button browseButton = new Button(mainPanel, SWT.NONE);
		browseButton.setText("Browse...");
		browseButton.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				FileDialog dialog = new FileDialog(mainPanel.getShell());
				dialog.setText("Open .bin file");
				dialog.setFilterExtensions(new String[] { "*.bin" });
				String selected = dialog.open();
				if (selected != null) {
					fileText.setText(selected);
				}
			}
		});

		new Label(mainPanel, SWT.NONE).setText("Node ids");
		idsText = new Text(mainPanel, SWT.BORDER);
		idsText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		idsText.setToolTipText("16-bit node ids, e.g. 0x1234 0x21");
		// Fills the third cell of the ids row so the button row that follows starts on a new line.
		new Label(mainPanel, SWT.NONE);

		Composite buttons = new Composite(mainPanel, SWT.NONE);
		buttons.setLayout(new GridLayout(2, true));
		GridData buttonsData = new GridData();
		buttonsData.horizontalSpan = 3;
		buttons.setLayoutData(buttonsData);
		startButton = new Button(buttons, SWT.NONE);
		startButton.setText("Start");
		startButton.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				start();
			}
		});
		cancelButton = new Button(buttons, SWT.NONE);
		cancelButton.setText("Cancel");
		// Cancel is enabled only while a flasher runs: start enables it and otapDone disables it
		// again.
		cancelButton.setEnabled(false);
		cancelButton.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				if (flasher != null) {
					flasher.cancel();
				}
			}
		});

		table = new Table(mainPanel, SWT.BORDER);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		GridData tableData = new GridData(GridData.FILL_BOTH);
		tableData.horizontalSpan = 3;
		table.setLayoutData(tableData);
		for (String title : new String[] { "Node id", "Chunks", "State" }) {
			TableColumn column = new TableColumn(table, SWT.NONE);
			column.setText(title);
			column.setWidth(150);
		}
	}

	/**
	 * Reads the file and the node ids and starts programming.
	 */
	private void start() {
		byte[] image;
		int[] ids;
		try {
			try {
				image = Files.readAllBytes(Paths.get(fileText.getText().trim()));
			} catch (IOException e) {
				throw new IOException("Cannot read the .bin file \"" + fileText.getText().trim() + "\"", e);
			}
			// Ids may be separated by whitespace, commas or semicolons, so "0x1234, 0x21;7" gives
			// three ids; an empty field gives one empty string, which fails to decode below.
			String[] idTexts = idsText.getText().trim().split("[\\s,;]+");
			ids = new int[idTexts.length];
			for (int i = 0; i < ids.length; i++) {
				try {
					// Integer.decode accepts decimal, 0x or # hex and leading-zero octal, so "010"
					// is 8.
					ids[i] = Integer.decode(idTexts[i]);
				} catch (NumberFormatException e) {
					// Setting -1 sends unparsable text through the same range check, so both cases
					// report the same message.
					ids[i] = -1;
				}
				if (ids[i] < 0 || ids[i] > 0xFFFF) {
					throw new NumberFormatException("Not a 16-bit node id: \"" + idTexts[i] + "\"");
				}
			}
		} catch (Exception e) {
			// Any failure above ends start here, before the table or the buttons change.
			log.warn("Unable to start OTAP: " + e, e);
			ErrorMessage.getInstance().displayError(e);
			return;
		}

		flasher = new OtapFlasher(this, image, ids, this);
		// Each row keeps its OtapDevice as item data, so otapFlashUpdate can find the row by
		// comparing objects.
		table.removeAll();
		for (OtapDevice device : flasher.getDevices()) {
			TableItem item = new TableItem(table, SWT.NONE);
			item.setData(device);
			updateItem(item);
		}
		startButton.setEnabled(false);
		cancelButton.setEnabled(true);
		log.info("Programming " + fileText.getText() + " (" + image.length + " bytes) into " + ids.length + " node(s)");
		// The thread starts only once the rows exist, so its first updates find them.
		flasher.start();
	}

	private void updateItem(TableItem item) {
		OtapDevice device = (OtapDevice) item.getData();
		item.setText(new String[] { String.format("0x%04x", device.getId()),
				device.getChunksDone() + " / " + device.getChunksAll(), device.getState().toString() });
	}

	/**
	 * Called on the flasher thread; SWT widgets may be touched only on the UI thread, hence the
	 * asyncExec below.
	 */
	@Override
	public void otapFlashUpdate(final OtapDevice device) {
		// the tab is gone once the plug-in is deactivated
		if (mainPanel.isDisposed()) {
			return;
		}
		mainPanel.getDisplay().asyncExec(new Runnable() {
			public void run() {
				// The tab may be disposed between queuing and running, so this is checked again on
				// the UI thread.
				if (table.isDisposed()) {
					return;
				}
				for (TableItem item : table.getItems()) {
					if (item.getData() == device) {
						updateItem(item);
					}
				}
			}
		});
	}

	@Override
	public void otapDone() {
		if (mainPanel.isDisposed()) {
			return;
		}
		mainPanel.getDisplay().asyncExec(new Runnable() {
			public void run() {
				if (startButton.isDisposed()) {
					return;
				}
				startButton.setEnabled(true);
				cancelButton.setEnabled(false);
			}
		});
	}

	@Override
	public void seraerialHandlePacket(SerAerialPacket p) {
		// Read once into a local, so a Start that replaces the field between the check and the
		// call cannot split the two.
		OtapFlasher f = flasher;
		if (f != null) {
			f.handlePacket(p);
		}
	}

	@Override
	public void seraerialHandleConfirm(SerAerialPacket p) {
		// Transmission confirms are only logged; progress depends on the node's own answers.
		log.debug("Confirm received: " + p);
	}

	@Override
	public void seraerialShutdown() {
		// Cancel makes the flasher mark the remaining nodes CANCELED and call otapDone, whose
		// widget updates return early once the tab is disposed.
		if (flasher != null) {
			flasher.cancel();
		}
	}

	@Override
	public String getDescription() {
		return "Programs nodes over the air";
	}

	@Override
	public String getName() {
		return "OTAP";
	}
}
