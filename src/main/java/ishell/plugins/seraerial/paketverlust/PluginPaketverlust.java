/*
 * Measures packet loss per sending device and shows it in an SWT table. Each incoming packet is
 * matched by its source address to a Dev record. Packets whose first byte is 66 and that carry at
 * least eight bytes yield a serial counter, and the gap between consecutive serials is added to
 * that device's lost count. After each such packet every known device is pushed to the table
 * through syncExec, so the packet thread waits for the UI thread. seraerialInit has to run before
 * any counted packet arrives, because it creates the panel and table that the update methods use.
 */
package ishell.plugins.seraerial.paketverlust;

import ishell.plugins.seraerial.SerAerialPacket;
import ishell.plugins.seraerial.SerAerialPlugin;
import ishell.util.IconTheme;
import ishell.util.Logging;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Category;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class PluginPaketverlust extends SerAerialPlugin {
	private static Category log = Logging.get(PluginPaketverlust.class);
	
	/**
	 * Filled on the packet thread and iterated on the UI thread as well, so a concurrent map.
	 */
	private ConcurrentHashMap<Integer, Dev> devices = new ConcurrentHashMap<Integer, Dev>();
	
	private Composite mainPanel = null;
	private TableViewer tableView;

	@Override
	public void seraerialHandleConfirm(SerAerialPacket p) {
		
	}

	@Override
	public void seraerialHandlePacket(SerAerialPacket p) {
		// A Dev is created on the first packet from a source address, whatever its type; its table
		// row appears at the next updateView.
		Dev d = devices.get(p.getSrc());
		if (d == null) {
			d = new Dev();
			d.id = p.getSrc();
			devices.put(p.getSrc(), d);
		}
		
		byte[] content = p.getContent();
		
		if (content.length >= 1) {
			// The first byte is read unsigned, so paketType ranges over 0..255.
			int paketType = (content[0]&0xFF);
			
			if (paketType == 66) {
				if (content.length >= 8) {
					// serial counter, big endian in bytes 4..7
					int serialcounter = 0;
					serialcounter |= (content[4] & 0xFF) << 24;
					serialcounter |= (content[5] & 0xFF) << 16;
					serialcounter |= (content[6] & 0xFF) << 8;
					serialcounter |= (content[7] & 0xFF) << 0;

					// This is the number of serials skipped since the previous packet; for
					// example, last serial 15 and new serial 20 give 20 - 15 - 1 = 4.
					int delta = serialcounter - d.lastSerial - 1;
					// A gap is dropped when it is negative, over 1000, or larger than the packets
					// received so far. A device's first packet always lands here: with lastSerial
					// -1 and received 0, serial 5 gives a delta of 5 > 0, and serial 0 gives 0, so
					// nothing is counted as lost.
					if (delta < 0 || delta > 1000 || delta > d.received) {
						delta = 0;
					}
					d.lastSerial = serialcounter;
					d.received++;
					d.lost = d.lost + delta;

					updateView();
				}
			}
		}
	}

	/**
	 * Refreshes every device, not only the one that changed; each addDevice call blocks until the
	 * UI thread has run it.
	 */
	private void updateView() {
		for (Dev d : devices.values()) {
			addDevice(d);
		}
	}
	
	@Override
	public void seraerialInit() {
		log.debug("Init");
		getTabItem("Paketverlust").setImage(IconTheme.lookup("network-transmit-receive"));
		this.mainPanel = getTabContainer(false);
		mainPanel.setLayout(new FillLayout());
		
		tableView = new TableViewer(mainPanel, SWT.MULTI | SWT.CHECK | SWT.V_SCROLL | SWT.BORDER);
		tableView.getTable().setHeaderVisible(true);
		tableView.getTable().setLinesVisible(true);
		
		// Any change of selection redraws every row from the current counters.
		tableView.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				updateView();
			}
		});
		
		// A quarter of the table's current height is used as the column width; below 50 it falls
		// back to 150. For example, a height of 100 gives 25, so 150 is used.
		int width = tableView.getTable().getSize().y/4;
		if (width < 50) {
			width = 150;
		}
		final TableColumn column0 = new TableColumn(tableView.getTable(), SWT.NONE);
		column0.setText("Device ID");
		column0.pack();
		tableView.getTable().getColumn(0).setWidth(width);
		
		final TableColumn columnReceived = new TableColumn(tableView.getTable(), SWT.NONE);
		columnReceived.setText("Received");
		columnReceived.pack();
		tableView.getTable().getColumn(1).setWidth(width);
		
		final TableColumn columnLost = new TableColumn(tableView.getTable(), SWT.NONE);
		columnLost.setText("Lost");
		columnLost.pack();
		tableView.getTable().getColumn(2).setWidth(width);
		
		final TableColumn columnLostPercent = new TableColumn(tableView.getTable(), SWT.NONE);
		columnLostPercent.setText("Loss percentage");
		columnLostPercent.pack();
		tableView.getTable().getColumn(3).setWidth(width);
	}

	@Override
	public void seraerialShutdown() {
		
	}
	
	@Override
	public String getDescription() {
		return "Messung von Paketverlust, MobilKommunikation 2007 Vorlesung";
	}
	
	@Override
	public String getName() {
		return "Paketverlust";
	}
	
	/**
	 * Scans all rows and returns the last one whose "device" data equals d, or null if none does.
	 * Dev does not override equals, so only the same object matches. In this file it is called
	 * only from inside syncExec runnables, that is, on the UI thread.
	 */
	protected TableItem getItemForDevice(Dev d) {
		TableItem found = null;
		for (TableItem item : tableView.getTable().getItems()) {
			if (item.getData("device") != null) {
				if (item.getData("device").equals(d)) {
					found = item;
				}
			}
		}
		return found;
	}

	public void addDevice(final Dev d) {
		mainPanel.getDisplay().syncExec(new Runnable() {
			public void run() {
				// Creates a row the first time a device is shown and tags it with the Dev object
				// so later lookups find it. updateDevice then fills in the text; its own syncExec
				// runs at once because this code is already on the UI thread.
				if (getItemForDevice(d) == null) {
					TableItem item = new TableItem(tableView.getTable(), SWT.NONE);
					item.setData("device", d);
				}
				updateDevice(d);
			}
		});
	}

	/**
	 * Disposes the device's row if there is one. The Dev stays in the devices map, so the next
	 * updateView adds the row back.
	 */
	public void removeDevice(final Dev d) {
		mainPanel.getDisplay().syncExec(new Runnable() {
			public void run() {
				TableItem item = getItemForDevice(d);
				if (item != null) {
					item.dispose();
				}
			}
		});
	}

	public void updateDevice(final Dev d) {
		mainPanel.getDisplay().syncExec(new Runnable() {
			public void run() {
				TableItem item = getItemForDevice(d);
				if (item != null) {
					// The loss ratio is lost / (received + lost); for example, 2 lost and 98
					// received give 0.02, shown as "2.00 %". Skipping the division when lost is 0
					// also avoids 0/0 for a device with no counts.
					double ratio = 0.0;
					if (d.lost > 0) {
						ratio = (double)d.lost/(double)(d.received+d.lost);
					}
					
					// The text order must match the four columns made in seraerialInit; the id is
					// printed as four hex digits, so 26 becomes 0x001a.
					item.setText(new String[] {
							String.format("0x%04x", d.id),
							""+d.received,
							""+d.lost,
							String.format("%3.2f %%", ratio*100.0)});
				}
			}
		});
	}

}
