package ishell.plugins.graphsplot;

import static org.junit.Assert.assertEquals;

import ishell.plugins.PluginHarness;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

public class GraphWindowTest {

	/**
	 * A type-105 packet from the node opens the device's window on the application's display;
	 * closing the window ends its timer.
	 */
	@Test
	public void windowOpensOnTheApplicationDisplay() throws Exception {
		final PluginHarness h = new PluginHarness();
		final Shell[] window = { null };
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		try {
			h.activate(GraphsPlugin.class);
			// src 7, interval 100 ms, time 1 s, dimension 1, count 1, value 42
			h.node.command("packet 105 " + PluginHarness.hex(new byte[] { 0, 7, 0, 100, 0, 0, 0, 1, 0, 0, 1, 1, 0, 42 }));
			h.waitFor("the window of device 7", () -> {
				for (Shell s : h.display.getShells())
					if (s.getText().equals("Device 7") && s.isVisible())
						window[0] = s;
				return window[0] != null;
			});
			List<Thread> timers = Thread.getAllStackTraces().keySet().stream()
					.filter(t -> t.getName().startsWith("Timer-") && !before.contains(t)).collect(Collectors.toList());
			assertEquals(1, timers.size());
			window[0].close();
			h.waitFor("the window's timer to end", () -> !timers.get(0).isAlive());
		} finally {
			h.close();
		}
	}
}
