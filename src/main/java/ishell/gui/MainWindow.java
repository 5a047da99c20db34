/*
 * Builds and runs the application window. The constructor asks for a menu bar, tool bar and status
 * line, and createContents then fills the tabs, puts the same actions into the menu and the tool
 * bar, and restores the message mode and the last opened files. main blocks in open until the
 * window closes. close then stops the plug-ins, saves the settings and closes the device before
 * the window goes.
 */
package ishell.gui;

import ishell.device.iSenseDevice;
import ishell.gui.actions.EditPreferencesAction;
import ishell.gui.actions.ExitAction;
import ishell.gui.actions.MonitorPacketModeAction;
import ishell.gui.actions.MonitorPlainTextModeAction;
import ishell.gui.actions.OpenAction;
import ishell.plugins.PluginManager;
import ishell.util.Settings;
import ishell.util.Settings.SettingsKey;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.window.ApplicationWindow;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * The iShell window: menu bar, tool bar, status line and the tabs.
 */
public class MainWindow extends ApplicationWindow {

	protected TabView tabView;
	protected PluginManager pluginManager;
	protected FlashLoaderView flashLoaderView;
	protected OpenAction openAction;

	/**
	 * The bars must be requested before the shell is created. createContents then uses the status
	 * line manager that addStatusLine made.
	 */
	public MainWindow() {
		super(null);
		addMenuBar();
		addToolBar(SWT.FLAT);
		addStatusLine();
	}

	public static void main(String[] args) {
		MainWindow window = new MainWindow();
		// With blocking on, open returns only after the window has closed, so disposing the
		// display and exiting follow the whole session.
		window.setBlockOnOpen(true);
		window.open();
		Display.getCurrent().dispose();
		// the device and plug-in threads would keep the program alive
		System.exit(0);
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("iShell");
	}

	@Override
	protected Point getInitialSize() {
		return new Point(900, 700);
	}

	@Override
	protected Control createContents(Composite parent) {
		// The order matters: the plug-in manager and both views are built on the tab view and its
		// folder, and setViews needs both views to exist already.
		tabView = new TabView(parent);
		pluginManager = new PluginManager(tabView, getStatusLineManager());
		flashLoaderView = new FlashLoaderView(tabView, tabView.getTabFolder(), getStatusLineManager(), SWT.NONE);
		tabView.setViews(flashLoaderView, new PluginManagerView(tabView, pluginManager, tabView.getTabFolder(), SWT.NONE));

		// The same action objects go into the menu and the tool bar, so enabling or checking one
		// shows in both places.
		openAction = new OpenAction(this);
		EditPreferencesAction preferencesAction = new EditPreferencesAction(getShell());
		MonitorPacketModeAction packetModeAction = new MonitorPacketModeAction(this);
		MonitorPlainTextModeAction plainTextModeAction = new MonitorPlainTextModeAction(this);
		ExitAction exitAction = new ExitAction(this);

		MenuManager fileMenu = new MenuManager("&File");
		fileMenu.add(openAction);
		fileMenu.add(preferencesAction);
		fileMenu.add(new Separator());
		fileMenu.add(exitAction);
		MenuManager monitorMenu = new MenuManager("&Monitor");
		monitorMenu.add(packetModeAction);
		monitorMenu.add(plainTextModeAction);
		getMenuBarManager().add(fileMenu);
		getMenuBarManager().add(monitorMenu);
		// Forces the menu items to be created now, while the window's contents are being built.
		getMenuBarManager().updateAll(true);

		ToolBarManager toolBar = getToolBarManager();
		toolBar.add(openAction);
		toolBar.add(preferencesAction);
		toolBar.add(new Separator());
		toolBar.add(packetModeAction);
		toolBar.add(plainTextModeAction);
		toolBar.add(new Separator());
		toolBar.add(exitAction);
		toolBar.update(true);

		// check the current message mode
		int mode = Settings.instance().getInt(SettingsKey.message_mode);
		// Both mode actions get the stored value as though the setting had just changed, so their
		// state matches it from the start.
		packetModeAction.settingChanged(SettingsKey.message_mode, mode);
		plainTextModeAction.settingChanged(SettingsKey.message_mode, mode);

		// show the last used files, and the pair the Open action opens
		flashLoaderView.openBinAction.openLastUsed();
		flashLoaderView.openOr32Action.openLastUsed();
		// After the Open action opens a file, the Flash Loader is told of the new .bin file, and
		// openOr32Action reloads its last used file.
		openAction.addPropertyChangeListener(new IPropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent event) {
				// "opened" carries the new .bin file as its old value and the previous one as its new value
				flashLoaderView.propertyChange(new PropertyChangeEvent(openAction, SettingsKey.bin_file.name(), event.getNewValue(), event.getOldValue()));
				flashLoaderView.openOr32Action.openLastUsed();
			}
		});

		// The tab folder is the window's only content control.
		return tabView.getTabFolder();
	}

	@Override
	public boolean close() {
		// The plug-ins stop first, then the settings are saved and the device is closed, all
		// before super.close disposes the shell.
		pluginManager.shutdown();
		Settings.instance().save();
		iSenseDevice.getISenseDevice().close();
		return super.close();
	}
}
