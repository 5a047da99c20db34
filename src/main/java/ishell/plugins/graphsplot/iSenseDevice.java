package ishell.plugins.graphsplot;

import ishell.util.Settings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Representation of a physically sensor/device.
 * Saves received data.
 * A Plot object can contain multiple devices, which itself contains curves.
 */
public class iSenseDevice {
	private Plot plot = null;
	private int id;
	private HashMap<Integer, Curve> curves = new HashMap<Integer, Curve>();
	
	// time in ms of last received packet from this device.
	private long lastPacketTime = 0;
	
	// indicates if new data has been received since the flag was last reset.
	private boolean newData = false;
	
	/**
	 * The constructor replaces this default with the plotter time range setting.
	 */
	private long timeRange = 30000L;
	
	private String filename;
	
	// File to cache data of curves for saving
	private File csv;
	private PrintWriter fos;
	
	private File view_csv;
	private PrintWriter view_fos;
	
	/**
	 * Creates a new iSenseDevice related to device with given ID.
	 * @param id ISense-ID of device
	 */
	public iSenseDevice(Plot plot, int id, int measure_id) {
		this.plot = plot;
		this.id = id;
		// The same name is used for the csv files in the working directory and for the default
		// export name.
		filename = "iShelldata" + measure_id + "_device" + id;
		this.timeRange = Settings.instance().getInt(Settings.SettingsKey.plotter_time_range);
		try {
			csv = new File(filename+".csv");
			// If the file can't be opened, fos stays null. Later csv writes then fail inside
			// notifyReception's catch, but the curves are still filled.
			fos = new PrintWriter(csv);
		} catch(FileNotFoundException e) {
			System.out.println("FileNotFoundException " + e);
			e.printStackTrace();
		}
	}
	
	/**
	 * @return All curves (Dimensions) related to this device
	 */
	public Collection<Curve> getCurves() {
		// Returns a new set ordered by dimension.
		TreeSet<Curve> tree = new TreeSet<Curve>(new Comparator<Curve>() {
			@Override
			public int compare(Curve arg0, Curve arg1) {
				return arg0.getDimension()-arg1.getDimension();
			}
		});
		tree.addAll(curves.values());
		return tree;
	}
	
	/**
	 * Returns curve with number given by parameter (1-n) or create a new one and returns it, if it's not available.
	 * @param number dimension of curve you want
	 * @return curve with number given
	 */
	public Curve getCurve(int number) {
		Curve curve = curves.get(number);
		if(curve==null) {
			curve = new Curve(number);
			curves.put(number, curve);
		}
		return curve;
	}
	
	/**
	 * Notifies device about a reception of a new XnmPacket
	 * @param xnm Packet
	 */
	public void notifyReception(XnmPacket xnm) {
		long time = xnm.getTime();
		short interval = xnm.getInterval();
		short dimension = xnm.getDimension();
		// End of this packet's samples, the same bound Plot.rx trims with.
		lastPacketTime = time+interval*xnm.getCount();
		LinkedList<Float> values = xnm.getValues();
		try {
			for(int c=0; c<xnm.getCount(); c++) {
				// Row columns are sample time, packet time, interval, dimension, count, then one
				// value per dimension.
				fos.append((time+c*interval)+"; "+time+"; "+interval+"; "+dimension+"; "+xnm.getCount()+"; ");
		
				// Values are stored record after record. For dimension 2, record 1 and dimension 0
				// are at index 2.
				for(int d=0; d<dimension; d++)
					fos.append(values.get(d+c*dimension)+"; ");
				fos.append("; \n");
				fos.flush();
			}
		} catch (Exception e) {
			System.out.println("Csv-File write error " + e);
		}
		for(int d=0; d<xnm.getDimension(); d++) {
			// Dimension d is stored in curve d+1, so curve numbers start at 1.
			Curve curve = getCurve(d+1);
			for(int c=0; c<xnm.getCount(); c++) {
				curve.add(time+c*interval, values.get(d+c*dimension));
			}
		}
	}
	
	/**
	 * Removes elements from curve which are over a given timerange. 
	 */
	public void remove_old_elements(Long currenttime) {
		for(Curve curve: getCurves()) {
			Collection<CurveElement> todelete = new LinkedList<CurveElement>();
			Collection<CurveElement> curve_el = curve.getElements();
			CurveElement last_old = null;
			for(CurveElement elem: curve_el) {
				// Elements are visited in time order, and the scan stops at the first one still
				// inside the range.
				if(elem.getTime()+timeRange<currenttime) {
					todelete.add(elem);
					last_old = elem;
				}
				else
					break;
			}
			curve_el.removeAll(todelete);
			// Create a new boundary element for easier calculation in a later render based on the last_old element
			if(last_old!=null && curve.getElements().size()>0) {
				CurveElement first = curve.getElements().first();
				// A boundary point is interpolated at the window edge so the line reaches it. For
				// example, with range 30000 and current time 100000 the border is 70000. Points
				// (69000, 1) and (71000, 3) give a = 0.001, so the value there is 2.0.
				if(first.getTime()>currenttime-timeRange) {
					// y(x) = a*x+b; 2 measure points an x_1,y_1,x_2,y_2 given. a = (y_1-y_2)/(x_1-x_2)
					Float a = (first.getData()-last_old.getData())/(first.getTime()-last_old.getTime());
					Float b = last_old.getData()-last_old.getTime()*a;
					
					// currenttime-timeRange defines the border of range in x.
					curve.add(new CurveElement(currenttime-timeRange, b+(currenttime-timeRange)*a));
				}
			}
		}
		// Set even when nothing was removed, so every trim triggers a redraw.
		newData = true;
	}
	
	public int getId() {
		return id;
	}

	/**
	 * Erases all data. Also closes created files
	 */
	public void clear() {
		// Create the original csv-file again
		try {
			if(fos!=null)
				fos.close();
			csv = new File(filename+".csv");
			// A new PrintWriter truncates the file, so the full export afterwards holds only data
			// since this clear.
			fos = new PrintWriter(csv);
		} catch(FileNotFoundException e) {
			System.out.println("FileNotFoundException " + e);
			e.printStackTrace();
		}  
		// finally clear all curvedata in device
		for(Curve c: getCurves())
			c.clear();
		// Curve numbers start again at 1 after a clear.
		curves.clear();
		lastPacketTime = 0;
		newData = true;
	}
	
	/**
	 * Saves all received data of the device to one excel file, where each sensor
	 * is saved to one sheet.
	 * @param shell Shell to open a save-as dialog
	 */
	public void save_with_dialog(Shell shell, boolean saveView) {
		if(shell!=null) {
			// Write the current view to its temporary file first
			if(saveView)
				save_view();
			FileDialog dialog = new FileDialog(shell, SWT.SAVE);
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
					ExcelExport ee = new ExcelExport(new File(destfilename));
					export_excel(ee, saveView);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		else
			System.out.println("Shell is null");
	}
	
	/**
	 * Writes current view to a temporary file with same format as normal full saved file.
	 */
	public void save_view() {
		// scan curves for smallest next time of arrays and write to a file
		if(curves!=null) {
			try {
				view_csv = new File(filename+"_view.csv");
				// A view file left from a cancelled save is closed before it is written anew.
				if(view_fos!=null)
					view_fos.close();
				view_fos = new PrintWriter(view_csv);
				
				// number of curves
				int curves_num = curves.size();
				
				// Initialize iterators and first elements
				HashMap<Integer, Iterator<CurveElement>> cc_it = new HashMap<Integer, Iterator<CurveElement>>();
				HashMap<Integer, CurveElement> cc_el = new HashMap<Integer, CurveElement>();
				// Expects curves keyed 1..n without gaps. A missing key would throw here.
				for(int c=1; c<=curves_num; c++) {
					cc_it.put(c, curves.get(c).getElements().iterator());
					if(cc_it.get(c).hasNext())
						cc_el.put(c, cc_it.get(c).next());
				}
				
				Long logical_next_dot = Long.MAX_VALUE;
				boolean finished = cc_el.isEmpty();
				while(!finished) {
					// scan for next element
					Long smallest = Long.MAX_VALUE;
					int smallestcurve = 0;
					for(int c=1; c<=curves_num; c++) {
						if(cc_el.get(c)!=null && cc_el.get(c).getTime()<smallest) {
							smallest = cc_el.get(c).getTime();
							smallestcurve = c;
						}
					}
					
					// write current dot to file
					view_fos.append(smallest+"; ");
					for(int c=1; c<=curves_num; c++) {
						if(cc_el.get(c)!=null && cc_el.get(c).getTime().equals(smallest))
							view_fos.append(cc_el.get(c).getData()+"; ");
						else
							view_fos.append("; ");
					}
					view_fos.append("; \n");
					
					// advance the curves written in this row to their next element
					for(int c=1; c<=curves_num; c++) {
						if(cc_el.get(c)!=null && cc_el.get(c).getTime().equals(smallest)) {
							cc_el.remove(c);
							if(cc_it.get(c).hasNext())
								cc_el.put(c, cc_it.get(c).next());
						}
					}
					finished = cc_el.isEmpty();
				}
				// Left open on purpose. export_excel closes and deletes it, so each view export
				// needs a fresh save_view first.
				view_fos.flush();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Specific export into an excel file.
	 * @param ee Export to write the data of this device to
	 * @param saveView true to export only the data of the current view
	 */
	public void export_excel(ExcelExport ee, boolean saveView) {
		// Prepare Worksheet
		ee.selectWorksheet("Device " + id);
		try {
			if(saveView)
				ee.addCsvFile(0, 0, view_csv, ';', "#");
			else
				ee.addCsvFile(0, 0, csv, ';', "#");
			ee.save();
			
			// Clear temporary file
			if(saveView) {
				// The view file is gone after this, so exporting the view again without save_view
				// fails.
				view_fos.close();
				view_csv.delete();
			}
		}
		catch(IOException e) {
			e.printStackTrace();
			System.out.println("Write error " + e);
		}
	}
	
	/**
	 * Indicates plot is closed and that csv files are deleted and closed
	 */
	public void shutdown() {
		// Clear temporary file
		if(csv!=null && csv.isFile()) {
			// fos is only closed while the csv file still exists.
			fos.close();
			csv.delete();
		}
		
		if(view_csv!=null && view_csv.isFile()) {
			view_fos.close();
			view_csv.delete();
			view_csv.deleteOnExit();
		}
	}
	
	public long getLastPacketTime() {
		return lastPacketTime;
	}
	
	public Plot getPlot() {
		return plot;
	}

	public boolean getNewData() {
		return newData;
	}
	
	public void setNewData(boolean newData) {
		this.newData = newData;
	}
}
