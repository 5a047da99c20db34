package ishell.plugins;

import static org.junit.Assert.fail;

import ishell.StandInNode;
import ishell.gui.MainWindow;

import java.util.function.BooleanSupplier;

import org.eclipse.swt.widgets.Display;

/**
 * iShell's main window connected to the node stand-in, for the plug-in tests. Needs a display
 * (Xvfb).
 */
public class PluginHarness {

	public final StandInNode node;
	public final Display display;
	private final Window window;

	private static class Window extends MainWindow {
		PluginManager manager() {
			return pluginManager;
		}
	}

	public PluginHarness() throws Exception {
		node = StandInNode.start();
		node.connect();
		window = new Window();
		window.setBlockOnOpen(false);
		window.open();
		display = window.getShell().getDisplay();
	}

	/**
	 * Activates the registered plug-in of this class as the Plug-ins tab does.
	 */
	public <T extends Plugin> T activate(Class<T> c) {
		for (Plugin p : window.manager().getPlugins()) {
			if (c.isInstance(p)) {
				window.manager().activatePlugin(p);
				return c.cast(p);
			}
		}
		throw new AssertionError(c + " is not registered");
	}

	/**
	 * Runs the event loop until the condition holds.
	 */
	public void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("Timed out waiting for " + what);
			while (display.readAndDispatch())
				;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Deactivates the plug-ins and closes the window; the display stays for the next test.
	 */
	public void close() {
		for (Plugin p : window.manager().getActivePlugins())
			window.manager().deactivatePlugin(p);
		window.getShell().dispose();
		node.close();
	}

	/**
	 * Lower case hex of the bytes, as the stand-in's packet command takes them.
	 */
	public static String hex(byte[] data) {
		StringBuilder s = new StringBuilder();
		for (byte b : data)
			s.append(String.format("%02x", b & 0xff));
		return s.toString();
	}
}
