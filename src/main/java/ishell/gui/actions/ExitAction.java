/*
 * Menu action that closes the shell of the application window given to its constructor. Its label
 * carries Ctrl+Q as the accelerator text after the @ sign.
 */
package ishell.gui.actions;

import ishell.util.IconTheme;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.window.ApplicationWindow;

public class ExitAction extends Action {

    private ApplicationWindow window;

    public ExitAction(ApplicationWindow window) {
        this.window = window;
        setText("E&xit@Ctrl+Q");
        setToolTipText("Exit iShell");
        setImageDescriptor(IconTheme.lookupDescriptor("system-log-out"));
    }

    @Override
    public void run() {
        window.getShell().close();
    }
}
