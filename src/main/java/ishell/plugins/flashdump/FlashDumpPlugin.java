package ishell.plugins.flashdump;

import ishell.device.MessagePacket;
import ishell.device.MessagePlainText;
import ishell.device.Operation;
import ishell.device.iSenseDeviceListener;
import ishell.device.jennic.FlashReadOperation;
import ishell.device.jennic.Sectors;
import ishell.plugins.Plugin;
import ishell.util.IconTheme;

import java.util.Arrays;

import org.apache.log4j.Category;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.ST;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Plugin tab that shows flash contents as hex lines, one line per chunk. Its init() subscribes to
 * no packet types, so receivePacket is not fed by packet routing.
 */
public class FlashDumpPlugin extends Plugin {
	protected Category log = Category.getInstance(FlashDumpPlugin.class);

	private CTabItem tabItem;
	private Composite tabControl;
	private CCombo startCombo, endCombo;
	protected StyledText textView;
	
	protected FlashReadOperation flashReader = null;
	protected Thread flashReaderThread; 
	
	protected FlashReadAction readAction = new FlashReadAction();
	
	@Override
	public String getDescription() {
		return "Displays the flash ROM.";
	}

	@Override
	public String getName() {
		return "Flash Read";
	}

	@Override
	public int[] init() {
		/* get the container for our iSense Plugin's */
		tabItem = getTabItem(getName());
		tabControl = getTabContainer(true);
		tabControl.setLayout(new FillLayout());

		// The registry is bound to this display. The font that registry.get returns belongs to the
		// registry, so the text view must not dispose it.
		FontRegistry registry = new FontRegistry(tabControl.getDisplay());
		
		registry.put("monospace", new FontData[] {new FontData("Courier New",10,SWT.NORMAL)});

		/* create the control and add it to the tab folder */
		textView = new StyledText(tabControl, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		// Binds Ctrl+A to select all text in the dump view.
		textView.setKeyBinding('a' | SWT.CTRL, ST.SELECT_ALL);
		textView.setTabs(8);
		textView.setFont(registry.get("monospace"));

		tabItem.setImage(IconTheme.lookup("media-flash"));

		// add the 'read' button to the toolbar
		this.addToolBarAction(readAction);
	
	
		ToolItem startItem = new ToolItem(getToolBar(), SWT.SEPARATOR);

		startCombo = new CCombo(getToolBar(), SWT.BORDER );
		
		// The combos list the SectorIndex names but stay editable, so free text can also be typed.
		startCombo.add(Sectors.SectorIndex.FIRST.name());
		startCombo.add(Sectors.SectorIndex.SECOND.name());
		startCombo.add(Sectors.SectorIndex.THIRD.name());
		startCombo.add(Sectors.SectorIndex.FOURTH.name());
		startCombo.setEditable(true);
		
		ToolItem endItem = new ToolItem(getToolBar(), SWT.SEPARATOR);
		
		endCombo = new CCombo(getToolBar(), SWT.BORDER );

		endCombo.add(Sectors.SectorIndex.FIRST.name());
		endCombo.add(Sectors.SectorIndex.SECOND.name());
		endCombo.add(Sectors.SectorIndex.THIRD.name());
		endCombo.add(Sectors.SectorIndex.FOURTH.name());
		endCombo.setEditable(true);

		// a control in a tool bar shows only as the control of a tool item
		startItem.setControl(startCombo);
		startItem.setWidth(startCombo.computeSize(SWT.DEFAULT, SWT.DEFAULT).x);
		endItem.setControl(endCombo);
		endItem.setWidth(endCombo.computeSize(SWT.DEFAULT, SWT.DEFAULT).x);
		
		this.updateToolBar();
		
		// An empty array means no packet type is routed to this plugin.
		return new int[] {};
	}

	@Override
	public void shutdown() {
		
	}

	@Override
	public void receivePacket(MessagePacket packet) {

	}

	
	/**
	 * we got data packets for flash reading
	 */
	public void flashReaderData(int start, int end, byte[] data) {
		// Touches the StyledText, so callers must be on the SWT UI thread. Example: start 0x100,
		// end 0x10f, data {0x0a, -1} gives "00100 - 0010f: 0a ff ". Addresses have at least five
		// hex digits, and a negative byte prints as its unsigned value.
		textView.append(String.format("%05x - %05x: ", start, end));
		
		for (int i = 0; i <  data.length; i++)
			textView.append(String.format("%02x ", data[i]));
		
		textView.append("\n");
		
		// little hack to always scroll to the end of the text view 
		textView.setSelection(textView.getCharCount(), textView.getCharCount());
		// make the selection visible always so that we have some "auto"scroll
		textView.showSelection();
	}
	
	
	class FlashReadAction extends Action implements iSenseDeviceListener {

		public FlashReadAction() {
			this.setText("Read flash ROM");
			this.setToolTipText(getDescription());
			this.setImageDescriptor(IconTheme.lookupDescriptor("media-flash"));
		}

		/** First address of the running read; its data is shown from here on. */
		private int readStart;

		/**
		 * Reads from the start combo's address to the end combo's, both included. A sector name
		 * stands for its first address in the start combo and for its last one in the end combo,
		 * so FIRST and FIRST read the whole first sector.
		 */
		public void run() {
			if (flashReaderThread != null && flashReaderThread.isAlive())
				return;
			int end;
			try {
				readStart = parseAddress(startCombo.getText(), false);
				end = parseAddress(endCombo.getText(), true);
				if (end < readStart)
					throw new NumberFormatException("end lies before start");
			} catch (NumberFormatException e) {
				message("Invalid range '" + startCombo.getText() + "' - '" + endCombo.getText() + "': " + e.getMessage() + "\n");
				return;
			}
			flashReader = new FlashReadOperation(readStart, end - readStart + 1, this);
			flashReaderThread = new Thread(flashReader, "FlashRead");
			flashReaderThread.start();
		}

		/**
		 * A SectorIndex name gives that sector's first (or, for last, its last) address, anything
		 * else is read as a hex address with or without 0x.
		 */
		private int parseAddress(String text, boolean last) {
			text = text.trim();
			for (Sectors.SectorIndex sector : Sectors.SectorIndex.values())
				if (sector.name().equalsIgnoreCase(text))
					return Sectors.getStartAddress(sector) + (last ? Sectors.SECTOR_SIZE - 1 : 0);
			return Integer.parseInt(text.replaceFirst("^0[xX]", ""), 16);
		}

		@Override
		public void operationCanceled(Operation op) {
			show("Flash read canceled\n", null);
		}

		@Override
		public void operationDone(Operation op, Object data) {
			if (data instanceof byte[])
				show(null, (byte[]) data);
			else
				show("Flash read failed: " + data + "\n", null);
		}

		@Override
		public void operationProgress(Operation op, final float progress) {
			textView.getDisplay().asyncExec(new Runnable() {
				public void run() {
					setStatusText("Reading flash: " + Math.round(progress * 100) + " %");
				}
			});
		}

		/**
		 * Appends a line and scrolls to it, as flashReaderData does.
		 */
		private void message(String line) {
			textView.append(line);
			textView.setSelection(textView.getCharCount());
			textView.showSelection();
		}

		/**
		 * Shows a message or the data read, 16 bytes a line, on the UI thread (the operation
		 * reports from its own thread).
		 */
		private void show(final String text, final byte[] data) {
			textView.getDisplay().asyncExec(new Runnable() {
				public void run() {
					if (textView.isDisposed())
						return;
					if (text != null)
						message(text);
					for (int i = 0; data != null && i < data.length; i += 16) {
						int n = Math.min(16, data.length - i);
						flashReaderData(readStart + i, readStart + i + n - 1, Arrays.copyOfRange(data, i, i + n));
					}
				}
			});
		}

		public void receivePacket(MessagePacket packet) {
			
		}

		@Override
		public void receivePlainText(MessagePlainText messagePlainText) {
			
		}


	}
	
}
