/*
 * Action that announces an .or32 path as a property change named after the or32_file setting key.
 * The openNewFile flag decides whether it first asks the user for a file and stores the choice, or
 * just re-sends the stored path. openLastUsed always fires with null as the old value.
 */
package ishell.gui.actions;

import ishell.util.IconTheme;
import ishell.util.Logging;
import ishell.util.Settings;
import ishell.util.Settings.SettingsKey;

import org.apache.log4j.Category;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;

public class OpenOr32FileAction extends Action {

    private Category log = Logging.get(OpenOr32FileAction.class);
    
    /**
     * Once set, the flag stays until set again, so a run(false) call also makes later plain run
     * calls skip the dialog.
     */
    private boolean openNewFile = true;
    
	public OpenOr32FileAction() {
		setText("Open .or32 file...");
		setToolTipText("Open .or32 file" );
		setImageDescriptor( IconTheme.lookupDescriptor("document-open"));
	}

	public void run(boolean openNewFile) {
	    this.openNewFile = openNewFile;
	    run();
	}
	
	public void setOpenNewFile(boolean openNewFile) {
	    this.openNewFile = openNewFile;
	}
	
	@Override
	public void run() {
		String filename = getFilename();
		// Starts as the stored path, so when the dialog is skipped the event carries the same path
		// as both old and new value.
		String selected = filename;
		
		if (openNewFile) {
  		FileDialog dialog = new FileDialog(Display.getDefault().getActiveShell());
  		dialog.setText("Open .or32 file");
  		dialog.setFilterExtensions(new String[] {"*.or32"});
  		dialog.setFileName(filename);
  		selected = dialog.open();
  		// Cancelling keeps the old setting and fires no event.
  		if (selected == null) return;
  		Settings.instance().put(SettingsKey.or32_file, selected);
		}

		firePropertyChange(SettingsKey.or32_file.name(), filename, selected);
	}

	public String getFilename() {
		return Settings.instance().get(SettingsKey.or32_file);
	}
	
	public void openLastUsed() {
	    log.debug("Open last used .or32 file");
	    firePropertyChange(SettingsKey.or32_file.name(), null, Settings.instance().get(SettingsKey.or32_file));
	}

}
