/*
 * Action that asks for a .bin file and then an .or32 file through one reused FileDialog, storing
 * each choice in Settings as soon as it is made. It then fires an "opened" property change to its
 * listeners. Cancelling the first dialog stops before anything is stored. Cancelling the second
 * keeps the new .bin path stored but fires no event.
 */
package ishell.gui.actions;

import ishell.gui.MainWindow;
import ishell.util.IconTheme;
import ishell.util.Settings;
import ishell.util.Settings.SettingsKey;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.FileDialog;

public class OpenAction extends Action {

    private MainWindow window;

    public OpenAction(MainWindow window) {
        this.window = window;
        setText("Open...@Ctrl+O");
        setToolTipText("Open .bin and .or32 file");
        setImageDescriptor(IconTheme.lookupDescriptor("document-open"));
    }

    public void openLastUsed(){
        // signal the last used .bin file to the listeners
        firePropertyChange("opened", Settings.instance().get(SettingsKey.bin_file), null);
    }

    @Override
    public void run() {
        // Captures the .bin path stored before the dialog, so the event can carry it after the
        // setting is overwritten.
        String binFilename = getBinFilename();

        FileDialog dialog = new FileDialog(window.getShell());
        dialog.setText("Open .bin file");
        dialog.setFilterExtensions(new String[] {"*.bin"});
        dialog.setFileName(getBinFilename());
        String binFile = dialog.open();
        if (binFile == null) return;
        Settings.instance().put(SettingsKey.bin_file, binFile);

        // The same dialog object is reused, so its title, filter and suggested name must all be
        // reset before the second open.
        dialog.setText("Open .or32 file");
        dialog.setFilterExtensions(new String[] {"*.or32"});
        dialog.setFileName(getOr32Filename());
        String or32File = dialog.open();
        if (or32File == null) return;
        Settings.instance().put(SettingsKey.or32_file, or32File);

        // signal the newly selected files to the listeners
        firePropertyChange("opened", binFile, binFilename);
    }

    public String getBinFilename() {
        return Settings.instance().get(SettingsKey.bin_file);
    }

    public String getOr32Filename() {
        return Settings.instance().get(SettingsKey.or32_file);
    }
}
