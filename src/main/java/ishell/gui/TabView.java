package ishell.gui;

import ishell.plugins.Plugin;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabFolder2Adapter;
import org.eclipse.swt.custom.CTabFolderEvent;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * The tabs of the main window: "Flash Loader", "Plug-ins" and one closeable tab per active
 * plug-in. Closing a plug-in's tab deactivates the plug-in.
 */
public class TabView {

	private CTabFolder tabFolder;
	private PluginManagerView pluginManagerView;

	public TabView(Composite parent) {
		tabFolder = new CTabFolder(parent, SWT.BORDER);
		tabFolder.addCTabFolder2Listener(new CTabFolder2Adapter() {
			@Override
			public void close(CTabFolderEvent event) {
				// deactivatePlugin removes the tab itself; the Serial Monitor refuses and stays.
				event.doit = false;
				Plugin plugin = (Plugin) event.item.getData();
				plugin.getPluginManager().deactivatePlugin(plugin);
			}
		});
	}

	/**
	 * Puts the Flash Loader and the Plug-ins views in the first two tabs.
	 */
	void setViews(Control flashLoaderView, PluginManagerView pluginManagerView) {
		this.pluginManagerView = pluginManagerView;
		CTabItem item = new CTabItem(tabFolder, SWT.NONE, 0);
		item.setText("Flash Loader");
		item.setControl(flashLoaderView);
		item = new CTabItem(tabFolder, SWT.NONE, 1);
		item.setText("Plug-ins");
		item.setControl(pluginManagerView);
		tabFolder.setSelection(0);
	}

	public CTabItem createTab(Plugin plugin, String label) {
		CTabItem item = new CTabItem(tabFolder, SWT.CLOSE);
		item.setText(label);
		item.setData(plugin);
		return item;
	}

	public void removeTab(CTabItem item) {
		item.dispose();
	}

	public Composite createTabControl(CTabItem item) {
		Composite control = new Composite(tabFolder, SWT.NONE);
		control.setLayout(new GridLayout(1, false));
		item.setControl(control);
		return control;
	}

	public CTabFolder getTabFolder() {
		return tabFolder;
	}

	public PluginManagerView getPluginManagerView() {
		return pluginManagerView;
	}
}
