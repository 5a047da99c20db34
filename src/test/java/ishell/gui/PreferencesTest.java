/*
 * Drives the real main window's preferences dialog and its flash loader reset, checking what
 * reaches Settings and the settings file. The class setup writes a temporary properties file whose
 * serial port path does not exist, points the ishell.settings system property at it before
 * Gui.open, and the teardown closes the window and deletes the file. The preferences helper finds
 * the tool item by its tooltip and runs a handler inside the dialog titled "iShell Preferences".
 * All tests share one window and the single Settings instance, so a change stored by one test
 * stays visible to the others.
 */
package ishell.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ishell.util.Settings;
import ishell.util.Settings.SettingsKey;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The preferences dialog and the error path without a serial port, through the main window. */
public class PreferencesTest {

	private static File settingsFile;
	private static MainWindow window;

	@BeforeClass
	public static void start() throws Exception {
		settingsFile = File.createTempFile("ishell-prefs", ".properties");
		Files.write(settingsFile.toPath(), "serial_port=/nonexistent/ishell-port\n".getBytes());
		// The property is set before Gui.open, since the assertions on the saved file read
		// settingsFile back.
		System.setProperty("ishell.settings", settingsFile.getPath());
		window = Gui.open();
	}

	@AfterClass
	public static void stop() {
		window.close();
		settingsFile.delete();
	}

	/**
	 * Returns after the first matching item, so the dialog opens only once, and fails with an
	 * AssertionError if no tool item carries this tooltip.
	 */
	private void preferences(Gui.ShellHandler handler) {
		for (ToolItem item : window.getToolBarManager().getControl().getItems()) {
			if ("Edit the iShell preferences".equals(item.getToolTipText())) {
				Gui.withDialog("iShell Preferences", () -> Gui.click(item), handler);
				return;
			}
		}
		throw new AssertionError("no preferences tool item");
	}

	@Test
	public void okStoresAndSavesThePreferences() throws Exception {
		preferences(shell -> {
			// The fields are used in the order Gui.find returns them: as the assertions pair them,
			// 0 to 5 are port, baud rate, plug-in classpath, plug-in classes, plotter update
			// interval and plotter time range.
			List<Text> fields = Gui.find(shell, Text.class);
			fields.get(0).setText("/nonexistent/other-port");
			fields.get(1).setText("57600");
			fields.get(2).setText("/tmp/plugins.jar");
			fields.get(3).setText("a.First, b.Second");
			fields.get(4).setText("100");
			fields.get(5).setText("60000");
			Gui.click(Gui.button(shell, "OK"));
		});
		Settings settings = Settings.instance();
		assertEquals("/nonexistent/other-port", settings.get(SettingsKey.serial_port));
		assertEquals(57600, settings.getInt(SettingsKey.baud_rate));
		assertEquals("/tmp/plugins.jar", settings.get(SettingsKey.plugin_classpath));
		// The text "a.First, b.Second" comes back as two entries, without the space after the
		// comma.
		assertEquals(Arrays.asList("a.First", "b.Second"), settings.getEnumeratedProperty(SettingsKey.plugin_classes));
		assertEquals(100, settings.getInt(SettingsKey.plotter_update_interval));
		Properties saved = new Properties();
		try (FileInputStream in = new FileInputStream(settingsFile)) {
			saved.load(in);
		}
		// plotter_time_range is checked only in the file, which shows that OK writes the fields to
		// disk and not only to the Settings in memory.
		assertEquals("60000", saved.getProperty("plotter_time_range"));
		assertEquals("/nonexistent/other-port", saved.getProperty("serial_port"));
	}

	@Test
	public void aNonNumberIsShownAndNothingIsStored() {
		String port = Settings.instance().get(SettingsKey.serial_port);
		int baud = Settings.instance().getInt(SettingsKey.baud_rate);
		// One-element arrays let the handler lambda pass results out, because a lambda can only
		// capture effectively final locals.
		final String[] shown = { null };
		final boolean[] stillOpen = { false };
		preferences(shell -> {
			List<Text> fields = Gui.find(shell, Text.class);
			fields.get(0).setText("/nonexistent/changed");
			fields.get(1).setText("fast");
			// Gui.error returns the error text shown while OK is clicked; the dialog must still be
			// open afterwards, so Cancel then closes it.
			shown[0] = Gui.error(() -> Gui.click(Gui.button(shell, "OK")));
			stillOpen[0] = !shell.isDisposed();
			Gui.click(Gui.button(shell, "Cancel"));
		});
		assertTrue(shown[0], shown[0].contains("Baud rate is not a number: \"fast\""));
		assertTrue(stillOpen[0]);
		// The port and baud rate read before the dialog must be unchanged: the bad baud rate keeps
		// even the valid new port from being stored.
		assertEquals(port, Settings.instance().get(SettingsKey.serial_port));
		assertEquals(baud, Settings.instance().getInt(SettingsKey.baud_rate));
	}

	@Test
	public void withoutAPortTheResetFailsAndIsShown() {
		// With no usable serial port, Reset device reports an error containing "is not open", and
		// the main shell stays open.
		String shown = Gui.error(() -> Gui.click(Gui.button(window.flashLoaderView, "Reset device")));
		assertTrue(shown, shown.contains("is not open"));
		assertFalse(window.getShell().isDisposed());
	}
}
