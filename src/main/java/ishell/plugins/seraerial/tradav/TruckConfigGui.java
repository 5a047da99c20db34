/*
 * Builds the SWT tab for the truck plugin: a configuration group with truck and lock address
 * fields, an Associate button and two status labels, plus a timestamped log window. The button
 * calls the plugin's triggerAssociation. The plugin calls updateGui and logText from packet and
 * timer callbacks, and both hand their widget work to the display thread. The constructor reads
 * plugin.mainPanel, so the plugin must set it first, as seraerialInit does.
 */
package ishell.plugins.seraerial.tradav;

import ishell.device.MacAddress;
import ishell.gui.MacAddressComponent;
import ishell.util.IconTheme;
import ishell.util.Logging;
import ishell.util.TimeDiff;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Category;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.ST;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

public class TruckConfigGui {
	protected static Category log = Logging
			.get(TruckConfigGui.class);
	private SimpleDateFormat dateFormat = new SimpleDateFormat(
			"dd.MM.yyyy-HH:mm:ss.SSS");
	private PluginTradavTruck plugin = null;
	protected CTabItem tabItem = null;
	private Composite mainPanel = null;
	private MacAddressComponent truckMac = null;
	private MacAddressComponent lockMac = null;
	private Button associateButton = null;
	private Label truckAssociateStatus = null;
	private Label lockAssociateStatus = null;
	/**
	 * Throttles refreshes: updateGui queues work only while isTimeout reports true, and
	 * internalUpdateGui touches it after drawing.
	 */
	private TimeDiff lastGuiUpdate = new TimeDiff(500);
	private StyledText statusText = null;
	/**
	 * Reused for every log timestamp; it is only changed on the display thread.
	 */
	private Date date = new Date();

	public TruckConfigGui(PluginTradavTruck plugin) {
		log.debug("New Tradav GUI plug-in instance");
		this.plugin = plugin;
		this.tabItem = plugin.getTabItem(plugin.getName());
		this.mainPanel = plugin.mainPanel;
		initGui();
	}

	/**
	 * Skipped calls are not queued for later; the plugin's periodic timer ticks pick up the
	 * current state on a later call.
	 */
	void updateGui() {
		if (lastGuiUpdate.isTimeout()) {
			mainPanel.getDisplay().asyncExec(new Runnable() {
				public void run() {
					internalUpdateGui();
				}
			});
		}
	}

	/**
	 * Runs on the display thread and draws from plugin.associate, so the button stays disabled for
	 * the whole life of a task.
	 */
	private void internalUpdateGui() {
		if (plugin.associate == null) {
			associateButton.setText("Associate");
			associateButton.setEnabled(true);
			truckAssociateStatus.setText("Status unknown");
			lockAssociateStatus.setText("Status unknown");
		} else {
			associateButton.setText("Please wait");
			associateButton.setEnabled(false);
			truckAssociateStatus.setText(plugin.associate.isTruckOk() ? "Done"
					: "Waiting...");
			lockAssociateStatus.setText(plugin.associate.isLockOk() ? "Done"
					: "Waiting...");
		}
		lastGuiUpdate.touch();
	}

	public void logText(String text) {
		logText(text, null);
	}

	public void logText(String text, StyleRange style) {
		// The timer thread logs too; the widget work must run on the display thread.
		if (Display.getCurrent() == null) {
			mainPanel.getDisplay().asyncExec(() -> logText(text, style));
			return;
		}
		date.setTime(System.currentTimeMillis());
		StringBuffer message = new StringBuffer();
		message.append("[");
		message.append(dateFormat.format(date));
		message.append("] ");
		message.append(text);
		message.append("\n");
		if (style != null) {
			// The range covers exactly the new line: with 40 characters already shown and a
			// 30-character message, it spans positions 40 to 69.
			style.start = statusText.getText().length();
			style.length = message.length();
			statusText.append(message.toString());
			statusText.setStyleRange(style);
		} else {
			statusText.append(message.toString());
		}
		// Moves the caret to the end and scrolls to it, so the newest line is visible.
		statusText.setSelection(statusText.getCharCount(), statusText
				.getCharCount());
		statusText.showSelection();
	}

	/**
	 * creates and configures all gui elements.
	 */
	private void initGui() {
		// initialise main panel
		tabItem.setImage(IconTheme.lookup("truck"));
		mainPanel.setLayout(new GridLayout(1, false));
		mainPanel.setLayoutData(new GridData(GridData.FILL_BOTH));

		// clear action
		ClearAction clearAct = new ClearAction();
		plugin.addToolBarAction(clearAct);

		// truck configuration group
		Group g1 = new Group(mainPanel, SWT.NONE);
		g1.setLayout(new GridLayout(3, false));
		g1.setText("Truck configuration");
		g1.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		truckMac = new MacAddressComponent(g1, "Truck MAC");
		lockMac = new MacAddressComponent(g1, "Lock MAC");
		// Prefilled addresses, editable in the fields before pressing Associate.
		truckMac.setMac(new MacAddress(0x5555));
		lockMac.setMac(new MacAddress(0x21));

		associateButton = new Button(g1, SWT.NONE);
		associateButton.setText("Associate");
		associateButton.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// Reads both fields at click time; the plugin ignores the call while an
				// association runs.
				plugin.triggerAssociation(truckMac.getMac(), lockMac.getMac());
			}
		});

		truckAssociateStatus = new Label(g1, SWT.NONE);
		truckAssociateStatus.setText("----------------------------");

		lockAssociateStatus = new Label(g1, SWT.NONE);
		lockAssociateStatus.setText("----------------------------");

		// setup log window
		Group g2 = new Group(mainPanel, SWT.NONE);
		g2.setLayoutData(new GridData(GridData.FILL_BOTH));
		g2.setLayout(new FillLayout());
		g2.setText("Status Text");

		// Registers a monospace font under a key that setFont reads below.
		FontRegistry fontReg = new FontRegistry(mainPanel.getDisplay());
		fontReg.put("monospace",
				new FontData[] { new FontData("Courier New", 10, SWT.NORMAL) });

		statusText = new StyledText(g2, SWT.MULTI | SWT.WRAP | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		statusText.setKeyBinding(SWT.CTRL | 'a', ST.SELECT_ALL);
		statusText.setTabs(8);
		statusText.setFont(fontReg.get("monospace"));
		statusText.setLayout(new FillLayout());

		// done
		logText("Init done");
	}

	/**
	 * Toolbar action that clears the log window.
	 */
	public class ClearAction extends Action {

		public ClearAction() {
			super();
			this.setImageDescriptor(IconTheme
					.lookupDescriptor("edit-clear"));
			this.setText("Clear");
			this.setToolTipText("Clear log window");
		}

		@Override
		public void run() {
			// Empties the log only; association state and status labels are unchanged.
			statusText.setText("");
		}
	}
}
