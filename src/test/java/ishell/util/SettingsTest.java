/*
 * Checks that values survive a save and a read by a new Settings on the same file. Plugin
 * properties are saved by the shared instance, and a fresh file yields the defaults. It also
 * checks that only typed puts with a SettingsKey notify a SettingsListener, each with its typed
 * value.
 */
package ishell.util;

import static org.junit.Assert.*;

import ishell.plugins.Plugin;
import ishell.util.Settings.SettingsKey;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SettingsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void pluginPropertiesRoundTripThroughTheSettingsFile() throws Exception {
		// The test assumes the shared instance saves to the file named by ishell.settings; a path
		// already set is kept.
		if (System.getProperty("ishell.settings") == null)
			System.setProperty("ishell.settings", new File(tmp.getRoot(), "s.properties").getPath());
		File file = new File(System.getProperty("ishell.settings"));
		// Deleted first so values from an earlier run cannot satisfy the asserts.
		file.delete();
		Plugin plugin = new Plugin() {
			public String getName() { return "Serial Monitor (x)"; }
			public int[] init() { return null; }
			public String getDescription() { return ""; }
			public void shutdown() { }
		};
		// Keys and values with spaces, parentheses, commas, "=", a backslash and an empty string
		// must all come back unchanged.
		Map<String, String> map = new HashMap<String, String>();
		map.put("Graphs (1)", "a, b=c");
		map.put("back\\slash", "");
		plugin.setMapProperty("names", map);
		plugin.setIntProperty("rate", 5);
		plugin.setEnumeratedProperty("plugin_classes",
				new LinkedList<String>(Arrays.asList("x.A", "Name (with, comma)")));
		Settings.instance().save();

		Settings read = new Settings(file);
		// Plugin properties are stored under the plugin name, an underscore and the property name.
		assertEquals(map, read.getStringToStringMap("Serial Monitor (x)_names"));
		assertEquals(5, read.getInt("Serial Monitor (x)_rate"));
		// plugin_classes is read back through its SettingsKey, without the plugin name in front.
		assertEquals(Arrays.asList("x.A", "Name (with, comma)"),
				read.getEnumeratedProperty(SettingsKey.plugin_classes));
	}

	@Test
	public void defaultsAndActivePluginsMap() throws Exception {
		File file = new File(tmp.getRoot(), "fresh.properties");
		// The file does not exist yet, so every value below is a default.
		Settings s = new Settings(file);
		assertEquals(115200, s.getInt(SettingsKey.baud_rate));
		assertEquals(0, s.getInt(SettingsKey.message_mode));
		assertTrue(s.getBoolean(SettingsKey.reboot_after_flashing));
		assertEquals("/dev/ttyUSB0", s.get(SettingsKey.serial_port));
		assertTrue(s.getEnumeratedProperty(SettingsKey.plugin_classes).isEmpty());
		assertTrue(s.getStringToIntegerMap(SettingsKey.active_plugins).isEmpty());
		assertNull(s.get("no_such_key"));

		Map<String, Integer> active = new HashMap<String, Integer>();
		active.put("Serial Monitor (x)", 1);
		active.put("Graphs", 0);
		s.putStringToIntegerMap(SettingsKey.active_plugins, active);
		s.putBool(SettingsKey.reboot_after_flashing, false);
		s.save();

		Settings read = new Settings(file);
		assertEquals(active, read.getStringToIntegerMap(SettingsKey.active_plugins));
		assertFalse(read.getBoolean(SettingsKey.reboot_after_flashing));
		// A value never put still reads as its default after save and reload.
		assertEquals(115200, read.getInt(SettingsKey.baud_rate));
	}

	@Test
	public void listenersGetTheTypedValueOfPutsWithASettingsKey() {
		final List<String> calls = new ArrayList<String>();
		Settings s = new Settings(new File(tmp.getRoot(), "l.properties"));
		s.addSettingsListener(new SettingsListener() {
			public void settingChanged(SettingsKey key, String value) { calls.add(key + " String " + value); }
			public void settingChanged(SettingsKey key, int value) { calls.add(key + " int " + value); }
			public void settingChanged(SettingsKey key, boolean value) { calls.add(key + " boolean " + value); }
		});
		s.put(SettingsKey.serial_port, "/dev/pts/9");
		s.putInt(SettingsKey.baud_rate, 9600);
		s.putBool(SettingsKey.reboot_after_flashing, false);
		// Neither this plain-string put nor the map put below appears in the expected calls.
		s.put("Graphs_rate", "1");
		s.putStringToIntegerMap(SettingsKey.active_plugins, new HashMap<String, Integer>());
		assertEquals(Arrays.asList("serial_port String /dev/pts/9", "baud_rate int 9600",
				"reboot_after_flashing boolean false"), calls);
	}
}
