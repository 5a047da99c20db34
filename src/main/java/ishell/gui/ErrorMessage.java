package ishell.gui;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

/**
 * Shows errors to the user in a modal message box. Call it on the UI thread.
 */
public class ErrorMessage {

	private static ErrorMessage instance = new ErrorMessage();

	public static ErrorMessage getInstance() {
		return instance;
	}

	public void displayError(Exception e) {
		String message = e.getMessage() != null ? e.getMessage() : e.toString();
		MessageDialog.openError(Display.getCurrent().getActiveShell(), "iShell error", message);
	}
}
