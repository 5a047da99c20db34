/*
 * Action that lets the user pick a .bin file, stores the choice under the bin_file setting and
 * announces it as a property change named after that key. The event carries the previous path as
 * the old value and the chosen path as the new one. openLastUsed fires the same property without a
 * dialog, with null as the old value and the stored path as the new one.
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

public class OpenBinFileAction extends Action {

    private static Category log = Logging.get(OpenBinFileAction.class);

    public OpenBinFileAction() {
        setText("Open .bin file...");
        setToolTipText("Open .bin file" );
        setImageDescriptor( IconTheme.lookupDescriptor("document-open"));
    }

    @Override
    public void run() {

        String filename = getFilename();

        // The dialog is parented to the display's active shell, because the action holds no window
        // of its own.
        FileDialog dialog = new FileDialog(Display.getDefault().getActiveShell());
        dialog.setText("Open .bin file");
        dialog.setFilterExtensions(new String[] {"*.bin"});
        dialog.setFileName(filename);
        String selected = dialog.open();
        // Cancelling leaves the setting untouched and fires nothing.
        if (selected == null) {
            log.warn("No .bin file selected.");
            return;
        }
        Settings.instance().put(SettingsKey.bin_file, selected);

        firePropertyChange(SettingsKey.bin_file.name(), filename, selected);
    }

    public String getFilename() {
        return Settings.instance().get(SettingsKey.bin_file);
    }

    public void openLastUsed(){
        // signal the last used .bin file to the listeners
        firePropertyChange(SettingsKey.bin_file.name(), null, Settings.instance().get(SettingsKey.bin_file));
    }

}
