package ishell.util;

import ishell.util.Settings.SettingsKey;

/**
 * Told about every put, putInt and putBool with a {@link SettingsKey}, through the overload that
 * matches the type of the value.
 */
public interface SettingsListener {

	public void settingChanged(SettingsKey key, String value);

	public void settingChanged(SettingsKey key, int value);

	public void settingChanged(SettingsKey key, boolean value);
}
