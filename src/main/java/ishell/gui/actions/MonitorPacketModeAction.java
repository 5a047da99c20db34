/*
 * Radio-button action that selects packet mode for input monitoring by storing the PACKETS ordinal
 * under the message_mode setting. It registers itself as a settings listener when it is built, so
 * every int change of that setting recomputes its checked state. Running the action only writes
 * the setting and leaves the check mark to that callback.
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

public class MonitorPacketModeAction extends Action implements SettingsListener {

    private static Category log = Logging.get(MonitorPacketModeAction.class);

    protected MainWindow window;

    public MonitorPacketModeAction(MainWindow window) {
        super("&Packet mode", AS_RADIO_BUTTON);
        this.window = window;
        setToolTipText("Use packet protocol for input monitoring");
        setImageDescriptor(IconTheme.lookupDescriptor("packet-mode"));
        Settings.instance().addSettingsListener(this);
    }

    @Override
    public void settingChanged(SettingsKey key, String value) {
    }

    @Override
    public void settingChanged(SettingsKey key, int value) {
        if (key != SettingsKey.message_mode) return;
        // The stored int is used as an index into MessageMode.values(), so a value outside that
        // range throws here.
        this.setChecked(MessageMode.values()[value] == MessageMode.PACKETS);
        log.debug("Adapted " + this + ", checked = " + isChecked());
    }

    @Override
    public void settingChanged(SettingsKey key, boolean value) {
    }

    @Override
    public void run() {
        log.debug("Switching to packet mode.");
        // Storing the ordinal notifies all settings listeners, this action included, which then
        // check or uncheck themselves.
        Settings.instance().putInt(SettingsKey.message_mode, MessageMode.PACKETS.ordinal());
    }
}
