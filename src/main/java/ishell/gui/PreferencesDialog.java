/*
 * Shows a two-column form of labelled text fields, filled from Settings when the dialog area is
 * built, and writes them back on OK. All three numeric fields are parsed before any setting is
 * written. A bad number therefore shows an error box, leaves the settings untouched and keeps the
 * dialog open. Cancel writes nothing.
 */
package ishell.gui;

import ishell.util.Settings;
import ishell.util.Settings.SettingsKey;

import java.util.Arrays;
import java.util.LinkedList;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Edits the serial port, the plug-in class path and classes and the plotter settings. OK stores
 * and saves them; a field that must hold a number but does not is reported and nothing is stored.
 */
public class PreferencesDialog extends Dialog {

	/**
	 * These fields are created in createDialogArea and read only in okPressed, while the widgets
	 * still exist.
	 */
	private Text serialPort, baudRate, pluginClasspath, pluginClasses, plotterUpdateInterval, plotterTimeRange;

	public PreferencesDialog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("iShell Preferences");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		((GridLayout) area.getLayout()).numColumns = 2;
		Settings settings = Settings.instance();
		serialPort = addField(area, "Serial port:", settings.get(SettingsKey.serial_port));
		baudRate = addField(area, "Baud rate:", "" + settings.getInt(SettingsKey.baud_rate));
		pluginClasspath = addField(area, "Plug-in class path:", settings.get(SettingsKey.plugin_classpath));
		// The stored list is shown as one comma-separated line, which okPressed splits again.
		pluginClasses = addField(area, "Plug-in classes (comma separated):",
				String.join(", ", settings.getEnumeratedProperty(SettingsKey.plugin_classes)));
		plotterUpdateInterval = addField(area, "Plotter update interval (ms):", "" + settings.getInt(SettingsKey.plotter_update_interval));
		plotterTimeRange = addField(area, "Plotter time range (ms):", "" + settings.getInt(SettingsKey.plotter_time_range));
		return area;
	}

	private Text addField(Composite parent, String label, String value) {
		new Label(parent, SWT.NONE).setText(label);
		Text text = new Text(parent, SWT.BORDER);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 300;
		text.setLayoutData(data);
		// A setting with no value shows as an empty field.
		text.setText(value == null ? "" : value);
		return text;
	}

	/**
	 * The text is trimmed before parsing, so " 115200 " gives 115200. On failure the message names
	 * the field and its raw text, e.g. Baud rate is not a number: "fast".
	 */
	private int number(Text field, String name) {
		try {
			return Integer.parseInt(field.getText().trim());
		} catch (NumberFormatException e) {
			throw new NumberFormatException(name + " is not a number: \"" + field.getText() + "\"");
		}
	}

	@Override
	protected void okPressed() {
		// The first bad number is reported, and return keeps the dialog open with the user's
		// input.
		int baud, interval, range;
		try {
			baud = number(baudRate, "Baud rate");
			interval = number(plotterUpdateInterval, "Plotter update interval");
			range = number(plotterTimeRange, "Plotter time range");
		} catch (NumberFormatException e) {
			ErrorMessage.getInstance().displayError(e);
			return;
		}
		// An empty field stores an empty list, because splitting "" would give one empty name. The
		// split also drops spaces around commas: "a.B , c.D" gives a.B and c.D.
		String classes = pluginClasses.getText().trim();
		Settings settings = Settings.instance();
		settings.put(SettingsKey.serial_port, serialPort.getText().trim());
		settings.putInt(SettingsKey.baud_rate, baud);
		settings.put(SettingsKey.plugin_classpath, pluginClasspath.getText().trim());
		settings.putEnumeratedProperty(SettingsKey.plugin_classes,
				new LinkedList<String>(classes.isEmpty() ? Arrays.<String>asList() : Arrays.asList(classes.split("\\s*,\\s*"))));
		settings.putInt(SettingsKey.plotter_update_interval, interval);
		settings.putInt(SettingsKey.plotter_time_range, range);
		// The settings are saved at once, not only when the main window closes.
		settings.save();
		// Closes the dialog with the OK return code, only after everything is stored.
		super.okPressed();
	}
}
