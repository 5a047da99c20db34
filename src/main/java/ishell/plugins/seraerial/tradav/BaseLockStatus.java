/*
 * Keeps the latest debug readings from one base station and its paired lock, and shows them as one
 * row of an SWT table with this composite embedded in column 2. handleBaseDebugMsg and
 * handleLockDebugMsg copy named values out of a ByteArrayMapper into shared int fields, log them,
 * write a colored line to the plugin's log text on the UI thread, then refresh the row through
 * updateGui. The row shows values only after getTableItem has created it; before that, updateGui
 * returns without changing anything. The fields are written on the handler's calling thread and
 * read inside syncExec runnables on the UI thread.
 */
package ishell.plugins.seraerial.tradav;

import ishell.plugins.seraerial.SerAerialPacket;
import ishell.util.ByteArrayMapper;
import ishell.util.Logging;
import ishell.util.TimeDiff;
import ishell.util.Tools;

import org.apache.log4j.Category;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

public class BaseLockStatus extends Composite
{	
	/**
	 * One logger per instance, obtained through Logging.get(this).
	 */
	private Category log = Logging.get(this);
	
	// Time out after which the status is dropped
	private static final int TIMEOUT_MS = 60*1000;
	
	// Time of last update
	private TimeDiff lastUpdate = new TimeDiff(TIMEOUT_MS);
	
	// Table item
	private TableItem tableItem = null;
	
	// Plugin
	private PluginTradavTruck plugin = null;
	
	// Debug data
	// Base station
	int baseSupplyVoltage = 0;
	/**
	 * Filled only by handleBaseDebugMsg; each stays 0 until the first base message arrives.
	 */
	int basePartner       = 0;
	int baseIo0           = 0;
	int baseIo1           = 0;
	int trailerMillivolt  = 0;
	int trailerTreshold   = 0;

	// Lock
	int lockSupplyVoltage = 0;
	/**
	 * Filled only by handleLockDebugMsg; each stays 0 until the first lock message arrives.
	 */
	int lockPartner       = 0;
	int lockState         = 0;
	
	public BaseLockStatus(PluginTradavTruck a_plugin, Composite a_parent)
	{
		super(a_parent, SWT.NONE);
		plugin = a_plugin;
	}
	
	private void updateGui()
	{
	    // syncExec blocks the caller until the UI thread has run the update, so the row shows the
	    // values just stored.
	    getDisplay().syncExec(
		    	new Runnable()
		    	{
					public void run()
					{
						if (tableItem == null)
							return;

						// Column 0 holds the partner reported by the lock and column 1 the partner
						// reported by the base, both as hex.
						tableItem.setText(0, Tools.toHexString(lockPartner));
						tableItem.setText(1, Tools.toHexString(basePartner));
						setSize(300, 100);
					}		    		
		    	}
	    );
	}

	
	/**
	 * Any exception from the mapper or the GUI calls is caught and logged, and fields assigned
	 * before the failure keep their new values.
	 */
	public void handleBaseDebugMsg(final SerAerialPacket a_packet, final ByteArrayMapper a_data)
	{
		try
		{
			// Retreive data
			baseSupplyVoltage = a_data.get("supply_voltage");
			basePartner       = a_data.get("partner");
			baseIo0           = a_data.get("IO_0");
			baseIo1           = a_data.get("IO_1");
			trailerMillivolt  = a_data.get("trailer_millivolt");
			trailerTreshold   = a_data.get("trailer_treshold");

			// Log
			log.info("Base["+ Tools.toHexString(a_packet.getSrc()) + "]: " +
				  baseSupplyVoltage +
				 " supply voltage, " +
				 Tools.toHexString(basePartner) +
				 " lock, " + 
				 baseIo0 +
				 " io0, " +
				 baseIo1 +
				 " io1, " +
				 trailerMillivolt +
				 " trailer mV, " +
				 trailerTreshold +
				 " treshold" 
				 );
			
			plugin.mainPanel.getDisplay().syncExec(new Runnable()
			{
				public void run()
				{
					// Log
					StyleRange range = null;
					// A base with Io0=0 and Io1=1 gets red text on white; with both at 0, range
					// stays null and the line uses the default style.
					if (baseIo0 != 0 || baseIo1 != 0)
					{
						range = new StyleRange();
						range.background = plugin.mainPanel.getDisplay().getSystemColor(SWT.COLOR_WHITE);
						range.foreground = plugin.mainPanel.getDisplay().getSystemColor(SWT.COLOR_RED);
					}
						
					plugin.gui.logText("Base["+ Tools.toHexString(a_packet.getSrc()) + "]: " +
					"V=" + baseSupplyVoltage + ", " +
					"Lock=" +	Tools.toHexString(basePartner) + ", " +
					"Io0=" + baseIo0 + ", " +
					"Io1=" + baseIo1 + ", " +
					"trailerMV=" + trailerMillivolt + ", " +
					"trailerThresh=" + trailerTreshold, range);
				}
			});

			updateGui();
		}
		catch (Exception e)
		{
			log.warn("Unable to decode message: " + e, e);
		}
	}
	
	/**
	 * Same flow as handleBaseDebugMsg, but with three lock values and green highlighting.
	 */
	public void handleLockDebugMsg(final SerAerialPacket a_packet, ByteArrayMapper a_data)
	{
		try
		{
			// Retreive data
			lockSupplyVoltage = a_data.get("supply_voltage");
			lockPartner = a_data.get("partner");
			lockState = a_data.get("lock_state");

			// Log
			log.info("Lock["+ Tools.toHexString(a_packet.getSrc()) + "]: " +
				 lockSupplyVoltage +
				 " supply voltage, " +
				 Tools.toHexString(lockPartner) +
				 " base station, " + 
				 lockState +
				 " lock state"
				 );

			plugin.mainPanel.getDisplay().syncExec(new Runnable()
			{
				public void run()
				{
					// Log
					StyleRange range = null;
					// Any nonzero lock state, for example 1, turns the line green; 0 leaves the
					// default style.
					if (lockState != 0)
					{
						range = new StyleRange();
						range.background = plugin.mainPanel.getDisplay().getSystemColor(SWT.COLOR_WHITE);
						range.foreground = plugin.mainPanel.getDisplay().getSystemColor(SWT.COLOR_GREEN);
					}

					plugin.gui.logText("Lock["+ Tools.toHexString(a_packet.getSrc()) + "]: " +
									   "V=" + lockSupplyVoltage + ", " +
									   "Truck=" +	Tools.toHexString(lockPartner) + ", " +
									   "lockState=" + lockState, range);
				}
			});

			updateGui();
		}
		catch (Exception e)
		{
			log.warn("Unable to decode message: " + e, e);
		}
	}

    /**
     * The first call creates the row in a_table; later calls return that same row and ignore their
     * argument.
     */
    public TableItem getTableItem(Table a_table)
    {
    	// The row and its TableEditor for column 2 are created once and reused.
    	if (tableItem == null)
    	{
    		tableItem = new TableItem(a_table, SWT.NONE);
    		// Stores this object under the key "data", so code that holds the TableItem can get
    		// back to its status.
    		tableItem.setData("data", this);
    	    	
    		// Place this composite as editor in the third column
    		TableEditor editor = new TableEditor(a_table);    	
    		editor.grabVertical = true;
    		editor.grabHorizontal = true;
    		setBackground(getDisplay().getSystemColor(SWT.COLOR_RED));

    		editor.setEditor(new ProgressBar(a_table, SWT.NONE),  tableItem, 2);
    		editor.setEditor(this,  tableItem, 2);
    	}
    	
    	return tableItem;
    }

	public TimeDiff getLastUpdate()
	{
		return lastUpdate;
	}

	public int getBaseSupplyVoltage()
	{
		return baseSupplyVoltage;
	}

	public int getBasePartner()
	{
		return basePartner;
	}

	public int getBaseIo0()
	{
		return baseIo0;
	}

	public int getBaseIo1()
	{
		return baseIo1;
	}

	public int getTrailerMillivolt()
	{
		return trailerMillivolt;
	}

	public int getTrailerTreshold()
	{
		return trailerTreshold;
	}

	public int getLockSupplyVoltage()
	{
		return lockSupplyVoltage;
	}

	public int getLockPartner()
	{
		return lockPartner;
	}

	public int getLockState()
	{
		return lockState;
	}
}
