/*
 * Radio-button action that selects plain text messaging by storing the PLAIN ordinal under the
 * message_mode setting. It listens to settings from construction on. Each int change of
 * message_mode re-derives whether it is checked, so its state follows the setting no matter who
 * writes it.
 */
package ishell.gui.actions;

import ishell.device.MessageMode;
import ishell.gui.MainWindow;
import ishell.util.IconTheme;
import ishell.util.Logging;
import ishell.util.Settings;
import ishell.util.Settings.SettingsKey;
import ishell.util.SettingsListener;

import org.apache.log4j.Category;
import org.eclipse.jface.action.Action;

public class MonitorPlainTextModeAction extends Action implements SettingsListener {

    private static Category log = Logging.get(MonitorPlainTextModeAction.class);

    protected MainWindow window = null;

    public MonitorPlainTextModeAction(MainWindow window) {
        super("Pla&in text mode", AS_RADIO_BUTTON);
        this.window = window;
        setToolTipText("Use plain text messaging for input monitoring");
        setImageDescriptor( IconTheme.lookupDescriptor("plain-text-mode"));
        Settings.instance().addSettingsListener(this);
    }

    @Override
    public void settingChanged(SettingsKey key,  String value) {
    }

    @Override
    public void settingChanged(SettingsKey key, int value) {
        if (key != SettingsKey.message_mode) return;
        // Checked only when the ordinal maps to PLAIN, while the packet-mode action checks only
        // for PACKETS, so at most one of the two ends up checked after a change.
        this.setChecked(MessageMode.values()[value] == MessageMode.PLAIN);
        log.debug("Adapted " + this + ", checked = " + isChecked());
    }

    @Override
    public void settingChanged(SettingsKey key, boolean value) {

    }

    @Override
    public void run() {
        Settings.instance().putInt(SettingsKey.message_mode, MessageMode.PLAIN.ordinal());
    }
}
