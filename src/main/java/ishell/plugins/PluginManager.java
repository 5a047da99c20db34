/*
 * Keeps the registry of plugins, wires each one to the tab view, status line and this manager, and
 * connects active ones to the device. Built-in plugins are registered first, then classes named in
 * settings are loaded through a class loader over the configured plugin classpath. Activation
 * calls init, starts a Dispatcher thread for the plugin and registers it with the device, either
 * per requested packet type or for all packets. Deregistration and deactivation detach and end
 * that thread through dropDispatcher. The serial monitor is activated at registration and refused
 * by deactivatePlugin.
 */
package ishell.plugins;

import ishell.device.MessagePacket;
import ishell.device.MessagePlainText;
import ishell.device.Operation;
import ishell.device.iSenseDevice;
import ishell.device.iSenseDeviceListener;
import ishell.gui.PluginManagerView;
import ishell.gui.TabView;
import ishell.plugins.NanoRangeCheck.PluginNanoRangeCheck;
import ishell.plugins.flashdump.FlashDumpPlugin;
import ishell.plugins.graphsplot.GraphsPlugin;
import ishell.plugins.graphsplot.GraphsSingleWindowPlugin;
import ishell.plugins.jpeg.JpegPlugin;
import ishell.plugins.messenger.MessengerPlugin;
import ishell.plugins.pirvisualize.PirVisualizer;
import ishell.plugins.seraerial.otap.PluginOtap;
import ishell.plugins.seraerial.paketverlust.PluginPaketverlust;
import ishell.plugins.seraerial.rangeCheck.PluginRangeCheck;
import ishell.plugins.seraerial.tradav.PluginTradavTruck;
import ishell.plugins.seraerial.wirelessmon.PluginWirelessMonitor;
import ishell.plugins.serialmonitor.PluginSerialMonitor;
import ishell.plugins.timeprovider.TimeProvider;
import ishell.plugins.uarttester.PluginUartTester;
import ishell.util.Logging;
import ishell.util.Settings;
import ishell.util.Settings.SettingsKey;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Category;
import org.eclipse.jface.action.StatusLineManager;

/**
 * Registers Plugins and delegates packets to them.
 */
public class PluginManager {

    protected static Category log = Logging.get(PluginManager.class);

    /**
     * Holds the registered plugins except the serial monitor. As a hash set it has no defined
     * iteration order, and registering the same instance twice keeps one entry.
     */
    private Set<Plugin> plugins = new HashSet<Plugin>();
    private TabView tabView = null;
    private StatusLineManager statusLineManager;
    private PluginSerialMonitor serialMonitorPlugin;

    /**
     * Created only when loadPlugins finds classes to load and at least one existing classpath
     * entry; otherwise it stays null.
     */
    private URLClassLoader pluginClassLoader = null;

    /**
     * The device listener of each active plug-in: its packets go through its own thread, the
     * other events straight to the plug-in.
     */
    private Map<Plugin, Dispatcher> dispatchers = new HashMap<Plugin, Dispatcher>();

    private static class Dispatcher extends MessageDispatchThread implements iSenseDeviceListener {
        private Plugin plugin;
        /**
         * Keeps its own reference to the plugin because the superclass field is private.
         */
        Dispatcher(Plugin plugin) { super(plugin); this.plugin = plugin; }
        public void receivePacket(MessagePacket packet) { dispatch(packet); }
        public void receivePlainText(MessagePlainText message) { plugin.receivePlainText(message); }
        public void operationProgress(Operation operation, float part) { plugin.operationProgress(operation, part); }
        public void operationDone(Operation operation, Object result) { plugin.operationDone(operation, result); }
        public void operationCanceled(Operation operation) { plugin.operationCanceled(operation); }
    }

    public PluginManager(TabView tabView, StatusLineManager statusLineManager) {
        this.tabView = tabView;
        this.statusLineManager = statusLineManager;

        // register all known plugins
        register(serialMonitorPlugin = new PluginSerialMonitor());
        register(new MessengerPlugin());
        register(new PluginWirelessMonitor());
        register(new PluginOtap());
        register(new GraphsPlugin());
        register(new PluginPaketverlust());
        register(new PluginUartTester());
        register(new PluginTradavTruck());
        register(new PluginRangeCheck());
        register(new JpegPlugin());
        register(new GraphsSingleWindowPlugin());
        register(new TimeProvider());
        register(new PluginNanoRangeCheck());
        register(new PirVisualizer());
        register(new FlashDumpPlugin());

        // Configured classes load after the built-ins. A listed class that is also built in
        // therefore becomes a second, separate instance.
        loadPlugins();
    }

    /**
     * Load plug-ins from file
     */
    protected void loadPlugins() {
        // locate the classes and create instances of plug-ins. First, create the classloader
        String pluginClasspath = Settings.instance().get(SettingsKey.plugin_classpath);
        LinkedList<String> pluginClasses = Settings.instance().getEnumeratedProperty(SettingsKey.plugin_classes);

        // Returns before the classpath setting is split, so that setting is only read when there
        // is something to load.
        if (pluginClasses.size() <= 0) {
            log.debug("No plug-ins to load. Done.");
            return;
        } else log.debug("Using plug-in classpath: " + pluginClasspath);

        // Splits on the platform path separator; on Unix, "a.jar:lib" gives two entries. The URL
        // array keeps one slot per entry, and unresolved entries leave their slot null.
        String[] pluginClasspathElems = pluginClasspath.split(File.pathSeparator);
        URL[] classpathURLs = new URL[pluginClasspathElems.length];
        for (int i = 0; i < pluginClasspathElems.length; i++) {
            File f = new File(pluginClasspathElems[i]);
            // Entries missing on disk are skipped with a warning, and their slot stays null.
            if (f.exists()) {
                try {
                    classpathURLs[i] = f.toURI().toURL();
                    log.debug("Using classpath entry: " + classpathURLs[i]);
                } catch (MalformedURLException e) {
                    log.warn("Mal formed plug-in class path entry: " + f, e);
                }
            } else log.warn("Skipping plug-in class path entry: " + f);
        }

        // only the entries that could be resolved are used
        LinkedList<URL> availableURLs = new LinkedList<URL>();
        // Compacts the array. With a.jar present, missing.jar absent and lib present, slots 0 and
        // 2 hold URLs and the list ends up with two entries.
        for (URL url : classpathURLs) {
            if (url != null) availableURLs.add(url);
        }

        if (availableURLs.size() <= 0) {
            log.warn("No plug-in class path available. Not loading plug-ins");
            return;
        }

        // The parent is this class's loader, so Plugin resolves to the same type for loaded
        // classes and the cast below works for real subclasses.
        pluginClassLoader = new URLClassLoader(availableURLs.toArray(new URL[availableURLs.size()]), PluginManager.class.getClassLoader());

        // now, try to load the plug-ins
        for (String plugInClass: pluginClasses) {
            try {
                log.debug("Trying to register plugin: " + plugInClass + " using the classloader (" + pluginClassLoader + ")");
                // initialize=true runs static initializers, and newInstance needs an accessible
                // no-argument constructor. Each failure is logged and the loop moves on to the
                // next name.
                Plugin p = (Plugin) Class.forName(plugInClass, true, pluginClassLoader).newInstance();
                register(p);
                log.debug("Done. Registered plugin: " + plugInClass);
            } catch (ClassCastException e) {
                log.error("Illegal class castfor plug-in " + plugInClass + ":" + e, e);
            } catch (ClassNotFoundException e) {
                log.error("Plug-in class " + plugInClass + " not found in (plug-in) classpath("+ pluginClasspath +"): " + e, e);
            } catch (InstantiationException e) {
                log.error("Unable to instantiate plug-in class " + plugInClass + ":" + e, e);
            } catch (IllegalAccessException e) {
                log.error("Illegal class access " + plugInClass + ":" + e, e);
            } catch (Throwable t) {
                // The Throwable catch also covers linkage errors and exceptions thrown by a
                // plugin's constructor.
                log.error("Unable to load plug-in " + plugInClass + ":" + t, t);
            }
        }
    }

    /**
     * Register the plug-in. Do not start it yet.
     * @param plugin The plug-in to register.
     */
    public void register(Plugin plugin) {
        log.debug("Registering plugin " + plugin);

        // Wiring is done before any activation, so init can already use the tab view, status line
        // and manager.
        plugin.setPluginManager(this);
        plugin.setTabView(tabView);
        plugin.setStatusLineManager(statusLineManager);

        // Every plugin starts out inactive here; only the serial monitor is then activated.
        plugin.setActive(false);

        // The serial monitor goes straight to activatePlugin and is never added to plugins, so
        // getPlugins, getActivePlugins and shutdown do not include it.
        if (plugin instanceof PluginSerialMonitor) {
            log.debug("This is the serial monitor plug-in, activating it by default");
            activatePlugin(plugin);
        } else {
            plugins.add(plugin);
        }
    }

    /**
     * De-Register the plug-in. Only deactivate it.
     * @param plugin The plug-in to de-register.
     */
    public void deregister(Plugin plugin) {
        // Unlike deactivatePlugin, this does not call shutdown.
        log.debug("De-Registering plugin " + plugin);
        // Leaves the tab in place. Once dropDispatcher detaches the listener, no further device
        // events reach the plugin.
        plugin.pause();
        plugin.setActive(false);
        plugins.remove(plugin);
        dropDispatcher(plugin);
    }

    /**
     * Detaches the plug-in's dispatcher, if it has one, from the device and ends its thread.
     */
    private void dropDispatcher(Plugin plugin) {
        // Removing the entry from the map first makes a second call for the same plugin do
        // nothing.
        Dispatcher dispatcher = dispatchers.remove(plugin);
        if (dispatcher != null) {
            // Deregistering before terminate stops the device from queuing new packets for a
            // thread that is about to exit.
            iSenseDevice.getISenseDevice().deregisterListener(dispatcher);
            dispatcher.terminate();
        }
    }

    public PluginSerialMonitor getSerialMonitorPlugin() {
        assert serialMonitorPlugin != null;
        return serialMonitorPlugin;
    }

    public Set<Plugin> getPlugins() {
        // Returns the live set, not a copy, so changes made by the caller alter the registry.
        return plugins;
    }

    /**
     * Returns the list of activated plug-ins
     */
    public Set<Plugin> getActivePlugins() {
        // Builds a fresh set on each call, drawn only from plugins, so the serial monitor never
        // appears in it.
        Set<Plugin> activePlugins = new HashSet<Plugin>();
        for (Plugin p: this.plugins) {
            if (p.isActive()) {
                activePlugins.add(p);
            }
        }

        return activePlugins;
    }

    /**
     * Init and active a plug-in
     */
    public void activatePlugin(Plugin plugin) {
        log.debug("Activating plug-in: " + plugin);
        try {
            // init runs first. If it throws, the catch below leaves the plugin inactive and
            // creates no dispatcher.
            int[] packetTypes = plugin.init();
            plugin.setActive(true);

            // A plugin paused by an earlier deactivation or deregistration is resumed when it is
            // activated again.
            if (plugin.isPaused()) {
                plugin.resume();
            }

            Dispatcher dispatcher = new Dispatcher(plugin);
            dispatchers.put(plugin, dispatcher);
            // The thread is started before the device listener is added, so the queue is drained
            // as soon as packets arrive.
            dispatcher.start();

            // register all plugins by types they need or as general device listeners
            if (packetTypes == null || packetTypes.length == 0) {
                // A null or empty result from init means all packets. Otherwise the dispatcher is
                // registered once per type, so {104, 105} registers it for LOG and PLOT.
                iSenseDevice.getISenseDevice().registerListener(dispatcher);
            } else {
                for (int type : packetTypes) {
                    iSenseDevice.getISenseDevice().registerListener(dispatcher, type);
                }
            }
        } catch (Throwable t) {
            // A failure while registering with the device also lands here, after the dispatcher is
            // already in the map and running, so dropDispatcher still finds it later.
            log.fatal("Unable to activate plug-in " + plugin + ": " + t, t);
        }
    }

    /**
     * Shutdown and de-activate a plug-in
     */
    public boolean deactivatePlugin(Plugin plugin) {
        // The false return tells the caller that nothing was changed.
        if (plugin instanceof PluginSerialMonitor) {
            log.debug("Preventing to close the Serial Monitor plugin");
            return false;
        }
        log.debug("De-Activating plug-in: " + plugin);
        // The plugin is paused and shut down, and its tab is removed, before its device listener
        // is dropped. Packets already queued can still reach it until terminate ends the thread.
        plugin.pause();
        plugin.shutdown();
        plugin.removeTabItem();
        plugin.setActive(false);
        dropDispatcher(plugin);

        // update the Plug-in manager UI after de-activation
        PluginManagerView pluginManagerView = this.tabView.getPluginManagerView();
        pluginManagerView.saveActivatedPlugins();
        pluginManagerView.refresh();

        return true;
    }

    /**
     * Shuts down all activated plug-ins.
     */
    public void shutdown() {
        // Calls only shutdown on each active plugin. Dispatcher threads, device registrations and
        // active flags are left as they are.
        Set<Plugin> pluginSet = getActivePlugins();
        Iterator<Plugin> iterator = pluginSet.iterator();

        while (iterator.hasNext()) {
            iterator.next().shutdown();
        }
    }
}
