/*
 * Lists each plugin known to the plugin manager as a checkable table row and keeps the stored
 * active-plugin settings in step with it. On construction the rows are built, and each plugin
 * whose stored flag is positive is checked and activated. Toggling a checkbox activates or
 * deactivates that row's plugin and then writes every row's state back to the settings. refresh
 * re-derives the checkmarks from each plugin's own active state.
 */
package ishell.gui;

import ishell.plugins.Plugin;
import ishell.plugins.PluginManager;
import ishell.util.Logging;
import ishell.util.Settings;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Category;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class PluginManagerView extends Composite {
	private TableViewer tableView;
	private PluginManager pluginManager;
	
	private Category log = Logging.get(PluginManagerView.class);
	
	public PluginManagerView(TabView tabView, PluginManager pluginManager, Composite parent, int flags) {
		super(parent, flags);
		
		this.pluginManager = pluginManager;
		
		setLayout(new GridLayout(2, false));
		tableView = new TableViewer(this, SWT.CHECK|SWT.BORDER|SWT.V_SCROLL|SWT.MULTI);
		tableView.getTable().setLayoutData(new GridData(GridData.FILL_BOTH));
		tableView.getTable().setHeaderVisible(true);
		tableView.getTable().setLinesVisible(true);
		tableView.getTable().addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// Plain row selection is ignored; only checkbox toggles change plugin state.
				if(event.detail != SWT.CHECK) 
					return;
				
				TableItem item = (TableItem)event.item;
				Plugin plugin = (Plugin)item.getData("plugin");
				
				if(item.getChecked()) {
					PluginManagerView.this.pluginManager.activatePlugin(plugin);
				} else {
					// The manager's answer is stored in event.doit, telling SWT whether the
					// uncheck should take effect.
					event.doit = PluginManagerView.this.pluginManager.deactivatePlugin(plugin);
				}
				// The settings are saved after every toggle, and the saved value comes from
				// isActive rather than from the checkbox.
				saveActivatedPlugins();
			}
		});
		
		TableColumn col = new TableColumn(tableView.getTable(), SWT.LEFT);
		col.setText("Plugin");
		col.pack();
		col.setWidth(300);
		
		col = new TableColumn(tableView.getTable(), SWT.LEFT);
		col.setText("Description");
		col.pack();
		col.setWidth(400);
		
		loadPluginData();
	}
	
	/**
	 * Saves all currently activated plugins to the plugin settings
	 */
	public void saveActivatedPlugins() {
		// Maps each plugin name to 1 if active and 0 if not. Rows without plugin data are skipped,
		// and if two plugins share a name, the later row wins.
		Map<String, Integer> plugins = new HashMap<String, Integer>();
		TableItem[] items = tableView.getTable().getItems();
		for(TableItem item : items) {
			Plugin plugin = (Plugin)item.getData("plugin");
			if(plugin != null) {
				plugins.put(plugin.getName(), plugin.isActive() ? 1 : 0);
			}
		}
		log.debug(plugins);
		
		Settings.instance().putStringToIntegerMap(Settings.SettingsKey.active_plugins, plugins);
		// Persists the settings immediately, so the next loadPluginData sees this state.
		Settings.instance().save();
	}
	
	/**
	 * Loads the list of plugins and sets the currently active plugins
	 */
	public void loadPluginData() {
		Set<Plugin> plugins = pluginManager.getPlugins();
		// Stored flags are keyed by plugin name.
		Map<String, Integer> activePlugins = Settings.instance().getStringToIntegerMap(Settings.SettingsKey.active_plugins);
		
		for(Plugin plugin : plugins) {
			TableItem item = new TableItem(tableView.getTable(), SWT.NONE);
			item.setData("plugin", plugin);
			item.setText(new String[] { plugin.getName(), plugin.getDescription() });
			
			// A plugin that is missing from the map or stored with 0 stays unchecked and is not
			// activated here.
			if(activePlugins.containsKey(plugin.getName()) && (activePlugins.get(plugin.getName()) > 0)) {
				item.setChecked(true);
				this.pluginManager.activatePlugin(plugin);
			}
		}
	}
	
	/**
	 * Refreshes the plugin manager viewer
	 */
	public void refresh() {
		// Resets each row's checkbox from its plugin's isActive, for use after plugins have been
		// activated or deactivated outside this table.
		TableItem[] items = tableView.getTable().getItems();
		for(TableItem item : items) {
			// The checkbox is reset from isActive(). Every row must carry plugin data here.
			item.setChecked(((Plugin)item.getData("plugin")).isActive());
		}
	}
}
