/*
 * Checks plug-in activation in the Plug-ins tab on a real MainWindow, with a serial port that
 * doesn't exist. The first test checks a row, exits through the toolbar, finds the choice written
 * to the settings file, then clears Settings' static instance field by reflection so a second
 * window reads the file afresh; tabs are closed with a real mouse click through java.awt.Robot.
 * The second test lists a throwing class before the Messenger plug-in in plugin_classes and counts
 * Messenger rows.
 */
package ishell.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ishell.util.Settings;
import ishell.util.Settings.SettingsKey;

import java.awt.Robot;
import java.awt.event.InputEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.Test;

/** Plug-in activation in the Plug-ins tab, kept across a restart; closing plug-in tabs. */
public class PluginActivationTest {

	/**
	 * null when no tab has that label.
	 */
	private static CTabItem tab(MainWindow window, String label) {
		for (CTabItem item : window.tabView.getTabFolder().getItems()) {
			if (label.equals(item.getText())) return item;
		}
		return null;
	}

	private static TableItem row(MainWindow window, String plugin) {
		for (TableItem item : Gui.find(window.tabView.getPluginManagerView(), Table.class).get(0).getItems()) {
			if (plugin.equals(item.getText(0))) return item;
		}
		throw new AssertionError("no row " + plugin);
	}

	/** Clicks the close button of the tab with the mouse, as a user does. */
	private static void closeTab(CTabItem item) throws Exception {
		CTabFolder folder = item.getParent();
		folder.setSelection(item);
		Gui.pump(200);
		Rectangle bounds = item.getBounds();
		// 12 px left of the tab's right edge, at mid height, is where its close button is; the
		// pumps in between let SWT handle each mouse event.
		Point p = folder.toDisplay(bounds.x + bounds.width - 12, bounds.y + bounds.height / 2);
		Robot robot = new Robot();
		robot.mouseMove(p.x, p.y);
		Gui.pump(200);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		Gui.pump(100);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		Gui.pump(300);
	}

	@Test
	public void anActivatedPluginIsKeptAcrossARestartAndItsTabClosesIt() throws Exception {
		File settingsFile = File.createTempFile("ishell-plugins", ".properties");
		Files.write(settingsFile.toPath(), "serial_port=/nonexistent/ishell-port\n".getBytes());
		System.setProperty("ishell.settings", settingsFile.getPath());
		MainWindow window = Gui.open();
		assertNull(tab(window, "Flash Read"));
		TableItem row = row(window, "Flash Read");
		// setChecked alone notifies nobody; the Selection event with item and detail CHECK is what
		// a click on the check box sends.
		row.setChecked(true);
		Event check = new Event();
		check.item = row;
		check.detail = SWT.CHECK;
		row.getParent().notifyListeners(SWT.Selection, check);
		assertNotNull(tab(window, "Flash Read"));

		for (ToolItem item : window.getToolBarManager().getControl().getItems()) {
			// The exit tool item is found by its tooltip.
			if ("Exit iShell".equals(item.getToolTipText())) Gui.click(item);
		}
		Gui.pump(200);
		// A closed window has no shell left.
		assertNull(window.getShell());
		// The activated plug-in must have been saved to the file on exit.
		assertTrue(Files.readString(settingsFile.toPath()).contains("Flash Read"));

		// start again with the settings read from the file
		Field instance = Settings.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// With the static field null, the next Settings.instance() is created anew from the file.
		instance.set(null, null);
		window = Gui.open();
		CTabItem flashRead = tab(window, "Flash Read");
		assertNotNull(flashRead);
		assertTrue(row(window, "Flash Read").getChecked());

		closeTab(flashRead);
		assertTrue(flashRead.isDisposed());
		assertFalse(row(window, "Flash Read").getChecked());
		// Closing the tab unchecks the row and stores 0 for Flash Read in active_plugins.
		assertEquals(Integer.valueOf(0), Settings.instance().getStringToIntegerMap(SettingsKey.active_plugins).get("Flash Read"));

		// the Serial Monitor refuses to close
		closeTab(tab(window, "Serial Monitor"));
		// The same click leaves the Serial Monitor tab in place.
		assertNotNull(tab(window, "Serial Monitor"));
		window.close();
		settingsFile.delete();
	}

	public static class Broken {
		/**
		 * Its constructor always throws, so loading it always fails.
		 */
		public Broken() { throw new IllegalStateException("broken plug-in"); }
	}

	/** A configured plug-in class whose constructor throws is skipped, and the next one is loaded. */
	@Test
	public void aFailingPluginClassIsSkipped() throws Exception {
		File settingsFile = File.createTempFile("ishell-plugins", ".properties");
		// plugin_classpath points at the test classes so Broken can be found; it comes before
		// Messenger.
		Files.write(settingsFile.toPath(), ("serial_port=/nonexistent/ishell-port\nplugin_classpath=" + new File("target/test-classes").getAbsolutePath()
				+ "\nplugin_classes=" + Broken.class.getName() + ",ishell.plugins.messenger.MessengerPlugin\n").getBytes());
		System.setProperty("ishell.settings", settingsFile.getPath());
		Field instance = Settings.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		try {
			MainWindow window = Gui.open();
			long messengers = Arrays.stream(Gui.find(window.tabView.getPluginManagerView(), Table.class).get(0).getItems())
					.filter(item -> "Messenger".equals(item.getText(0))).count();
			// The test expects exactly two rows named Messenger, so the class after Broken still
			// got loaded.
			assertEquals(2, messengers);
			window.close();
		} finally {
			// Cleared again so later tests don't keep settings from this file.
			instance.set(null, null);
			settingsFile.delete();
		}
	}
}
