/*
 * Settings live in one lazily created instance. It reads the defaults resource first, then the
 * user file on top, and get falls back to the defaults through the Properties chain. Changes stay
 * in memory until save writes them to the file. Only the SettingsKey overloads of put, putInt and
 * putBool notify listeners; the String-key versions, and the list and map writers, do not.
 */
package ishell.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Category;

/**
 * The program's settings, kept in a properties file: the system property ishell.settings names
 * it, else ~/.ishell.properties. Defaults come from defaults.properties beside this class.
 * Lists and maps are stored as one value: elements separated by ',', keys and values by '=',
 * with '\' escaping these three characters.
 */
public class Settings {

	public enum SettingsKey {
		bin_file, or32_file, reboot_after_flashing, message_mode, plugin_classpath,
		plugin_classes, active_plugins, plotter_update_interval, plotter_time_range,
		serial_port, baud_rate
	}

	private static Category log = Logging.get(Settings.class);

	private static Settings instance = null;

	private File file;

	private Properties properties;

	private List<SettingsListener> listeners = new CopyOnWriteArrayList<SettingsListener>();

	/**
	 * Synchronized so that two threads calling first at the same time cannot create two instances.
	 */
	public static synchronized Settings instance() {
		if (instance == null) {
			String path = System.getProperty("ishell.settings");
			if (path == null)
				path = System.getProperty("user.home") + File.separator + ".ishell.properties";
			instance = new Settings(new File(path));
		}
		return instance;
	}

	Settings(File file) {
		this.file = file;
		Properties defaults = new Properties();
		// If the resource is missing, the stream is null and load throws; the broad catch logs
		// this and keeps an empty defaults table.
		try (InputStream in = Settings.class.getResourceAsStream("defaults.properties")) {
			defaults.load(in);
		} catch (Exception e) {
			log.error("Unable to load the default settings: " + e, e);
		}
		properties = new Properties(defaults);
		// A missing user file is not an error: then only the defaults apply.
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
			} catch (IOException e) {
				log.error("Unable to load settings from " + file + ": " + e, e);
			}
		}
	}

	public void save() {
		// Overwrites the whole file; store writes only values set in memory, not the inherited
		// defaults.
		try (OutputStream out = new FileOutputStream(file)) {
			properties.store(out, "iShell settings");
			log.debug("Settings saved to " + file);
		} catch (IOException e) {
			log.error("Unable to save settings to " + file + ": " + e, e);
		}
	}

	public void addSettingsListener(SettingsListener l) {
		listeners.add(l);
	}

	// Strings

	public String get(String key) {
		return properties.getProperty(key);
	}

	public String get(SettingsKey key) {
		return get(key.name());
	}

	public void put(String key, String value) {
		properties.setProperty(key, value);
	}

	public void put(SettingsKey key, String value) {
		put(key.name(), value);
		// CopyOnWriteArrayList lets a listener register another listener during this loop without
		// a ConcurrentModificationException.
		for (SettingsListener l : listeners)
			l.settingChanged(key, value);
	}

	// Integers and booleans

	public int getInt(String key) {
		// Spaces around the number are accepted; text that is not a number throws
		// NumberFormatException.
		return Integer.parseInt(get(key).trim());
	}

	public int getInt(SettingsKey key) {
		return getInt(key.name());
	}

	public void putInt(String key, int value) {
		put(key, Integer.toString(value));
	}

	public void putInt(SettingsKey key, int value) {
		putInt(key.name(), value);
		for (SettingsListener l : listeners)
			l.settingChanged(key, value);
	}

	public boolean getBoolean(SettingsKey key) {
		// Only "true", in any case, gives true; a missing or other value gives false.
		return Boolean.parseBoolean(get(key));
	}

	public void putBool(SettingsKey key, boolean value) {
		put(key.name(), Boolean.toString(value));
		for (SettingsListener l : listeners)
			l.settingChanged(key, value);
	}

	// Lists and maps

	public LinkedList<String> getEnumeratedProperty(SettingsKey key) {
		// Example: a\,b,c gives the two elements "a,b" and "c".
		return split(get(key), ',', true);
	}

	public void putEnumeratedProperty(String key, LinkedList<String> value) {
		StringBuilder b = new StringBuilder();
		for (String s : value) {
			if (b.length() > 0)
				b.append(',');
			b.append(escape(s));
		}
		put(key, b.toString());
	}

	public void putEnumeratedProperty(SettingsKey key, LinkedList<String> value) {
		putEnumeratedProperty(key.name(), value);
	}

	public Map<String, String> getStringToStringMap(String key) {
		Map<String, String> map = new HashMap<String, String>();
		// Entries are split without unescaping, so an escaped '=' survives for the key/value
		// split: k\=1=v,x gives key "k=1" with value "v", and key "x" with "".
		for (String entry : split(get(key), ',', false)) {
			LinkedList<String> kv = split(entry, '=', true);
			// Text after a second unescaped '=' is dropped: a=b=c gives the value "b".
			map.put(kv.get(0), kv.size() > 1 ? kv.get(1) : "");
		}
		return map;
	}

	public void putStringToStringMap(String key, Map<String, String> value) {
		StringBuilder b = new StringBuilder();
		for (Map.Entry<String, String> e : value.entrySet()) {
			if (b.length() > 0)
				b.append(',');
			b.append(escape(e.getKey())).append('=').append(escape(e.getValue()));
		}
		put(key, b.toString());
	}

	public Map<String, Integer> getStringToIntegerMap(SettingsKey key) {
		Map<String, Integer> map = new HashMap<String, Integer>();
		for (Map.Entry<String, String> e : getStringToStringMap(key.name()).entrySet())
			map.put(e.getKey(), Integer.valueOf(e.getValue().trim()));
		return map;
	}

	public void putStringToIntegerMap(SettingsKey key, Map<String, Integer> value) {
		Map<String, String> map = new HashMap<String, String>();
		for (Map.Entry<String, Integer> e : value.entrySet())
			map.put(e.getKey(), e.getValue().toString());
		putStringToStringMap(key.name(), map);
	}

	private static String escape(String s) {
		// Backslashes are doubled first, so the backslashes added for ',' and '=' are not doubled
		// again; "a,b" becomes a\,b.
		return s.replace("\\", "\\\\").replace(",", "\\,").replace("=", "\\=");
	}

	/**
	 * Splits at unescaped separators, unescaping the parts or keeping their escapes; null or ""
	 * gives an empty list.
	 */
	private static LinkedList<String> split(String s, char separator, boolean unescape) {
		LinkedList<String> parts = new LinkedList<String>();
		if (s == null || s.isEmpty())
			return parts;
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// A backslash at the very end has nothing to escape and is kept as an ordinary
			// character.
			if (c == '\\' && i + 1 < s.length()) {
				if (!unescape)
					b.append(c);
				b.append(s.charAt(++i));
			} else if (c == separator) {
				parts.add(b.toString());
				b.setLength(0);
			} else {
				b.append(c);
			}
		}
		// The last part is always added, so "a," gives "a" and "".
		parts.add(b.toString());
		return parts;
	}
}
