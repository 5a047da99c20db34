package ishell.plugins.graphsplot;

import ishell.plugins.PluginHarness;

import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

public class GraphWindowTest {

	/** A type-105 packet from the node opens the device's window on the application's display. */
	@Test
	public void windowOpensOnTheApplicationDisplay() throws Exception {
		final PluginHarness h = new PluginHarness();
		try {
			h.activate(GraphsPlugin.class);
			// src 7, interval 100 ms, time 1 s, dimension 1, count 1, value 42
			h.node.command("packet 105 " + PluginHarness.hex(new byte[] { 0, 7, 0, 100, 0, 0, 0, 1, 0, 0, 1, 1, 0, 42 }));
			h.waitFor("the window of device 7", () -> {
				for (Shell s : h.display.getShells())
					if (s.getText().equals("Device 7") && s.isVisible())
						return true;
				return false;
			});
		} finally {
			h.close();
		}
	}
}
