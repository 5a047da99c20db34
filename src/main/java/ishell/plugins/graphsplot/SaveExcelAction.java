package ishell.plugins.graphsplot;

import org.eclipse.jface.action.Action;

/**
 * Action to save data in excel. 
 * There are 2 different behaviors: Saving all data or only data of current view.
 */
public class SaveExcelAction extends Action {
	/**
	 * False exports the full csv since the last clear, true only the current view.
	 */
	private boolean saveView = false;
	private Plot plot = null;
	public SaveExcelAction(Plot plot, boolean saveView) {
		this.saveView = saveView;
		this.plot = plot;
		if(!this.saveView) {
			this.setText("Save all data");
			this.setToolTipText("Exports all data since last clear in an excel-file");
		}
		else {
			this.setText("Save data of view");
			this.setToolTipText("Exports data of this view in an excel-file");
		}
	}
	@Override
	public void run() {
		// Without a plot this does nothing.
		if(plot!=null)
			plot.save(saveView);
	}
}
