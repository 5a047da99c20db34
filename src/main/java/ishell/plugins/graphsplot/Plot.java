package ishell.plugins.graphsplot;

import ishell.gui.ErrorMessage;
import ishell.plugins.Plugin;

import java.awt.Color;
import java.io.File;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.TreeSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * Class to manage all devices related to a measurement.
 * Dependent to which Plugin is used different classes must be notified.
 */
public class Plot {
	private HashMap<Integer, iSenseDevice> devices = new HashMap<Integer,iSenseDevice>();
	private Plugin plugin = null;
	private int measure_id = 0;
	
	private ExcelExport ee;
	
	/**
	 * Creates a new Plot related to a plugin, which is in case also notified
	 * if data are based on a device. (GraphsPlugin)
	 * @param plugin Plugin which uses this plot
	 */
	public Plot(Plugin plugin, int measure_id) {
		this.plugin = plugin;
		this.measure_id = measure_id;
	}
	
	/**
	 * @return Collection of devices related to this measurement.
	 */
	public Collection<iSenseDevice> getDevices() {
		// Returns a new set sorted by ascending device ID, so callers get a stable order and can't
		// modify the map through it.
		TreeSet<iSenseDevice> tree = new TreeSet<iSenseDevice>(new Comparator<iSenseDevice>() {
			@Override
			public int compare(iSenseDevice arg0, iSenseDevice arg1) {
				return arg0.getId()-arg1.getId();
			}
		});
		tree.addAll(devices.values());
		return tree;
	}

	/**
	 * Returns device with given ID. If it's given the first time to this plot, the device
	 * is created and added.
	 * @param id ID of searched device
	 * @return Device to given ID
	 */
	public iSenseDevice getDevice(int id) {
		// Devices are created lazily on first lookup. Creating one also opens that device's csv
		// file.
		iSenseDevice device = devices.get(id);
		if(device==null) {
			device = new iSenseDevice(this, id, measure_id);
			if(plugin instanceof GraphsPlugin)
				new GraphWindow(device).start(); // each device gets it's own window in GraphsPlugin
			devices.put(id, device);
		}
		return device;
	}
	
	/**
	 * Notifies plot about a new packet. Therefor device related to packet source is updated.
	 * Also a clean up of too old stored entries is made.
	 * @param packet New packet
	 */
	public void rx(XnmPacket packet) {
		// Looking up the sender creates it on first contact, so a new source gets its own device
		// (and window) from its first packet.
		getDevice(packet.getSrc()).notifyReception(packet);
		// if GraphSingleWindow plugin is used, don't consider range of each sensor
		if(plugin instanceof GraphsSingleWindowPlugin) {
			long max = 0;
			for(iSenseDevice device: getDevices()) {
				if(device.getLastPacketTime()>max)
					max=device.getLastPacketTime();
			}
			for(iSenseDevice device: getDevices()) {
				device.remove_old_elements(max);
			}
		}
		else
			getDevice(packet.getSrc()).remove_old_elements(packet.getTime()+packet.getInterval()*packet.getCount());
	}
	
	/**
	 * Erases data of given device, if it's not null, otherwise all devices.
	 * @param device Device to erase or null
	 */
	public void clear(iSenseDevice device) {
		if(device!=null) {
			System.out.println("Clear device "+device.getId());
			device.clear();
			device.setNewData(true);
		}
		else {
			// Clearing all devices also sets the single-window plugin's own flag, because that
			// window draws every device.
			for(iSenseDevice d: getDevices())
				d.clear();
			if(plugin instanceof GraphsSingleWindowPlugin)
				((GraphsSingleWindowPlugin)plugin).setNewData(true);
		}
	}
	
	public void save(boolean saveView) {
		// View csv files must exist before export_excel reads them, so they are written before the
		// dialog opens.
		if(saveView) {
			for(iSenseDevice device: getDevices())
				device.save_view();
		}
		Shell shell = null;
		if (plugin instanceof GraphsPlugin) {
			GraphsPlugin xyPlugin = (GraphsPlugin) plugin;
			shell = xyPlugin.getContainer().getShell();
		}
		else {
			// Any plugin that isn't a GraphsPlugin must be a GraphsSingleWindowPlugin, or this
			// cast throws.
			GraphsSingleWindowPlugin xyPlugin = (GraphsSingleWindowPlugin) plugin;
			shell = xyPlugin.getContainer().getShell();
		}
		FileDialog dialog = new FileDialog(shell, SWT.SAVE);
		String filename = "iShelldata" + measure_id;
		if(saveView) {
			dialog.setText("Save view or cancel");
			dialog.setFileName(filename + "_view.xls");
		}
		else {
			dialog.setText("Save all or cancel");
			dialog.setFileName(filename + ".xls");
		}
		String destfilename = dialog.open();
		if(destfilename!=null) {
			try {
				// Every device writes its own worksheet into the same ExcelExport. A destination that
				// can't be written is shown to the user.
				ExcelExport ee = new ExcelExport(new File(destfilename));
				for(iSenseDevice device: getDevices())
					device.export_excel(ee, saveView);
			} catch (Exception e) {
				ErrorMessage.getInstance().displayError(e);
			}
		}
	}
	

	/**
	 * Indicates plot is closed and related devices that e.g. csv files are deleted and closed
	 */
	public void shutdown() {
		for(iSenseDevice device: getDevices())
			device.shutdown();
	}
	
	/**
	 * Generates a chart for this plot. If given device is set, only data of this
	 * device is considered, otherwise data of all devices.
	 * @param chartdevice Device to consider or null for all devices.
	 * @return Chart
	 */
	public JFreeChart getChart(iSenseDevice chartdevice) {
		XYSeriesCollection dataset = new XYSeriesCollection();
		if(chartdevice!=null) {
			// Curves are read as numbers 1..n, matching how notifyReception numbers them from
			// dimension 1.
			for(int c_num=1; c_num<=chartdevice.getCurves().size(); c_num++) {
				Curve curve = chartdevice.getCurve(c_num);
				XYSeries set = new XYSeries("ID "+chartdevice.getId()+", curve "+curve.getDimension());
				for(CurveElement el: curve.getElements()) {
					set.add(el.getTime(), el.getData());
				}
				dataset.addSeries(set);
			}
		}
		else {
			for(iSenseDevice device: getDevices()) {
				for(int c_num=1; c_num<=device.getCurves().size(); c_num++) {
					Curve curve = device.getCurve(c_num);
					XYSeries set = new XYSeries("ID "+device.getId()+", curve "+curve.getDimension());
					for(CurveElement el: curve.getElements()) {
						set.add(el.getTime(), el.getData());
					}
					dataset.addSeries(set);
				}
			}
		}
		// No title, a legend, and no tooltips or URLs.
		JFreeChart chart = ChartFactory.createXYLineChart(null, "Time", "Values", dataset, PlotOrientation.VERTICAL, true, false, false);
		chart.setBackgroundPaint(Color.white);
		return chart;
	}
}
