package ishell.plugins.graphsplot;

import ishell.util.IconTheme;

import org.eclipse.jface.action.Action;

/**
 * Action class for clearing all plots
 * 
 */
public class ClearAction extends Action {

	private Plot plot = null;

	/**
	 * Constructor sets the description, tooltip text and icon
	 */
	public ClearAction(Plot plot) {
		// remember the plot to clear
		this.plot = plot;

		// set name and tooltip
		setText("Clear curves");
		setToolTipText("Clear curves and csv-file");
		
		// choose an icon
		setImageDescriptor(IconTheme.lookupDescriptor("edit-clear"));
	}

	/**
	 * Executes the action
	 */
	public void run() {
		// Does nothing when constructed without a plot; otherwise calls clear with a null
		// argument.
		if (plot != null)
			plot.clear(null);
	}

}
