package ishell.plugins;

import ishell.device.MessagePacket;
import ishell.device.iSenseDevice;
import ishell.device.iSenseDeviceListenerAdapter;
import ishell.gui.TabView;
import ishell.util.Logging;
import ishell.util.Settings;

import java.util.LinkedList;
import java.util.Map;

import org.apache.log4j.Category;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.StatusLineManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.CoolBar;
import org.eclipse.swt.widgets.CoolItem;
import org.eclipse.swt.widgets.ToolBar;

/**
 * All Plugins must extend this class.
 */
public abstract class Plugin extends iSenseDeviceListenerAdapter implements Comparable<Object> {

    private static Category log = Logging.get(Plugin.class);

    private boolean paused     = false;
    private boolean active     = false;

    protected TabView tabView       = null;
    private StatusLineManager statusLineManager = null;
    
    private CTabItem  tabItem = null;
    private Composite tabControl = null;
    private Composite tabContainer = null;
    protected CoolBar coolBar = null;
    protected ToolBar toolBar = null;
    protected ToolBarManager toolBarManager = null;
    protected CoolItem coolItem = null;

    protected PluginManager pluginManager = null;


    /**
     * Used for sorting and as the prefix of every namespaced property key, so it should stay
     * stable.
     */
    public abstract String getName();

    /**
     * Init the plugin
     *
     * Here the plugin may do all needed setup stuff and returns
     * the packet types it needs.
     *
     * @return The packet types to listen for, or null or an empty array
     *         to receive all packets.
     */
    public abstract int[] init();
    public abstract String getDescription();

    /**
     * Synchronized on the plugin, so sends from one plugin never overlap. Send failures are
     * logged, not thrown.
     */
    public final synchronized void sendPacket(int type, byte[] data) {
        // A negative type passes this check and is masked below, so -1 goes out as type 255.
        if (data==null || type > 0xff) {
            log.warn("Skipping empty packet or type > 0xFF.");
            return;
        }

        try {
            MessagePacket packet = new MessagePacket(type & 0xff, data);
            iSenseDevice.getISenseDevice().send(packet);
        } catch (Exception e) {
            log.warn("Unable to send packet:" + e, e);
        }
    }

    // pre-defined behavior of container
    public final void setTabView(TabView tabView) {
        this.tabView = tabView;
    }
    public final void setStatusLineManager(StatusLineManager statusLineManager) {
    	this.statusLineManager = statusLineManager;
    }
    
    public final void setStatusText(String text) {
    	// Needs setStatusLineManager to have run first, which PluginManager.register does.
    	this.statusLineManager.setMessage(text);
    }

    /**
     * The tab is created once. Later calls return the same tab and ignore the label.
     */
    public final CTabItem getTabItem(String label) {
        if (tabItem == null) {
            tabItem = tabView.createTab(this, label);
        }
        return tabItem;
    }


    public final void removeTabItem() {
        if (tabItem != null) {
            // Both fields are cleared so that the next getTabItem and getTabContainer build new
            // widgets. The control is disposed only when a tab existed.
            tabView.removeTab(tabItem);
            tabItem = null;

            if (tabControl != null) {
                tabControl.dispose();
                tabControl = null;
            }
        }
    }

    /**
     * Call getTabItem first, since the control is built for the current tabItem. It is built once:
     * the toolbar flag counts only on the first call, and later calls return the cached container.
     */
    public Composite getTabContainer(boolean toolbar) {
        if (tabControl == null) {

            // create a composite on the tab view
            tabControl = tabView.createTabControl(tabItem);

            if (toolbar) {
            	
                // create the toolbar
            	coolBar = new CoolBar(tabControl, SWT.NONE);
            	coolBar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            	toolBar = new ToolBar(coolBar, SWT.FLAT);
                toolBarManager = new ToolBarManager(toolBar);
                coolItem = new CoolItem(coolBar, SWT.NONE);
                coolItem.setControl(toolBar);
            }

            // create a composite on the tab view
            tabContainer  = new Composite(tabControl, SWT.NONE);
            tabContainer.setLayoutData(new GridData(GridData.FILL_BOTH));
        }

        return tabContainer;
    }
    
    /**
     * Needs an earlier getTabContainer(true). The catch below covers only the sizing step.
     */
    public void addToolBarAction(IAction action) {
    	// add to toolbar
        toolBarManager.add(action);
        toolBarManager.update(true);

        try {
            Point size = toolBar.computeSize(SWT.DEFAULT, SWT.DEFAULT);
            toolBar.setSize(size);
            Point coolSize = coolItem.computeSize(size.x, size.y);
            coolItem.setSize(coolSize);
        } catch (NullPointerException e) {
            log.error("The main container has to be initialised before you can make use of the toolbar.");
        }
    }

    public ToolBar getToolBar() {
        return toolBar;
    }

    /**
     * Resizes the cool item to the toolbar's preferred size. A missing toolbar or cool item only
     * logs an error.
     */
    public void updateToolBar() {
        try {
            Point size = toolBar.computeSize(SWT.DEFAULT, SWT.DEFAULT);
            toolBar.setSize(size);
            Point coolSize = coolItem.computeSize(size.x, size.y);
            coolItem.setSize(coolSize);
        } catch (NullPointerException e) {
            log.error("The main container has to be initialised before you can make use of the toolbar.");
        }
    }

    public CoolBar getCoolBar() {
        return coolBar;
    }

    public boolean isVisible() {
        if (tabItem == null) {
            return false;
        }
        return tabItem.isShowing();
    }

    /**
     * Final and empty, so subclasses cannot react to timeouts through this method.
     */
    public final void notifyTimeout() {}


    /**
     * Only sets the flag; nothing in this class reads it.
     */
    public final void pause() {
        paused = true;
    }

    public final boolean isPaused() {
        return paused;
    }

    public final void resume() {
        paused = false;
    }

    /**
     * Called when the plug-in is deactivated or iShell terminates.
     * Perform cleanup operations here.
     */
    public abstract void shutdown();

    /**
     * Used to sort the plug-ins by name in lists
     */
    public int compareTo(Object other) {
    	// A null or non-plugin argument compares as greater than this plugin. Plugins with equal
    	// names compare as 0, and names use String.compareTo, so "Zeta" sorts before "alpha".
    	if (other == null) return -1;
    	if (other instanceof Plugin) {
        	int comp = this.getName().compareTo(((Plugin)other).getName());
        	log.debug("Comparing " + this.getName() + " to " + ((Plugin)other).getName() + ", result: " + comp);
        	return comp;
    	} else {
    		log.debug("Comparing this(" + this + ") to non-plugin " + other + ", returning -1");
    		return other == this ? 0 : -1;
    	}
    }

    public void setPluginManager(PluginManager pluginManager) {
        this.pluginManager = pluginManager;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    /**
     * Alias for Settings.putInt. Prevents namespace collisions between plugins
     */
    public void setIntProperty(String key, int value) {
        // The key is prefixed with the plugin name, e.g. name "Graphs" and key "rate" give
        // "Graphs_rate". Plugins with the same name share keys.
        String settingsKey = this.getName() + "_" + key;
        Settings.instance().putInt(settingsKey, value);
    }

    /**
     * Alias for Settings.put. Prevents namespace collisions between plugins
     */
    public void setProperty(String key, String value) {
        String settingsKey = this.getName() + "_" + key;
        Settings.instance().put(settingsKey, value);
    }

    /**
     * Alias for Settings.putStringToStringMap. Prevents namespace collisions between plugins
     */
    public void setMapProperty(String key, Map<String,String> value) {
        String settingsKey = this.getName() + "_" + key;
        Settings.instance().putStringToStringMap(settingsKey, value);
    }

    /**
     * Alias for Settings.putEnumeratedProperty. The key is used unchanged.
     */
    public void setEnumeratedProperty(String key, LinkedList<String> value) {
        // Unlike the other setters, this key is not prefixed, so every plugin reads and writes the
        // same entry.
        Settings.instance().putEnumeratedProperty(key, value);
    }

    /**
     * Alias for Settings.getInt. Prevents namespace collisions between plugins
     */
    public int getIntProperty(String key) {
        // Uses the same prefix as the setters, so values stored under an earlier plugin name are
        // no longer found.
        String settingsKey = this.getName() + "_" + key;
        return Settings.instance().getInt(settingsKey);
    }

    /**
     * Alias for Settings.get. Prevents namespace collisions between plugins
     */
    public String getProperty(String key) {
        String settingsKey = this.getName() + "_" + key;
        return Settings.instance().get(settingsKey);
    }

    /**
     * Alias for Settings.getStringToStringMap. Prevents namespace collisions between plugins
     */
    public Map<String,String> getMapProperty(String key) {
        String settingsKey = this.getName() + "_" + key;
        return Settings.instance().getStringToStringMap(settingsKey);
    }

    /**
     * Determines whether the plug-in is activated or not
     */
    public boolean isActive() {
		return active;
	}

    /**
     * Sets whether the plug-in is active or not
     */
	public void setActive(boolean active) {
		// Only records the flag. Starting and stopping are done by PluginManager.
		this.active = active;
	}
}
