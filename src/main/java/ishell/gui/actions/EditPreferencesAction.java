package ishell.gui.actions;

import ishell.gui.PreferencesDialog;
import ishell.util.IconTheme;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Shell;

/**
 * This action opens the preferences dialog
 */
public class EditPreferencesAction extends Action{

    private Shell shell = null;

    protected PreferencesDialog dialog = null;

    public EditPreferencesAction(Shell shell) {
        this.shell = shell;

        // The dialog built in the constructor is replaced on every run, so this field holds only
        // the most recently opened one.
        dialog = new PreferencesDialog(shell);

        // JFace reads "&" as the mnemonic and the text after "@" as the accelerator.
        setText("Pr&eferences@Ctrl+O");
        setToolTipText("Edit the iShell preferences");
        setImageDescriptor( IconTheme.lookupDescriptor("preferences-system"));
    }

    @Override
    public void run() {
        // a fresh dialog is created each time the action runs
        dialog = new PreferencesDialog(shell);
        dialog.open();
    }
}
