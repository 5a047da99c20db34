/*
 * Sends a time request packet through the node and checks that the answer carries the current time
 * as 4 bytes of seconds and 2 of milliseconds, and that the tab lists exactly one matching answer.
 */
package ishell.plugins.timeprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ishell.plugins.PluginHarness;

import org.junit.Test;

public class TimeProviderTest {

	@Test
	public void answersATimeRequestWithSecondsAndMilliseconds() throws Exception {
		PluginHarness h = new PluginHarness();
		try {
			TimeProvider t = h.activate(TimeProvider.class);
			// Taken before the request, so the answer must fall between before and before + 5
			// seconds.
			long before = System.currentTimeMillis() / 1000;
			h.node.command("packet 109 00");
			String line = h.node.waitForOutput("rx packet type=3 len=6 hex=", 5000);
			h.waitFor("the answer in the tab", () -> t.answers.getItemCount() == 1);
			// 4 bytes of seconds, 2 of milliseconds
			String hex = line.substring(line.indexOf("hex=") + 4).substring(0, 12);
			long s = Long.parseLong(hex.substring(0, 8), 16);
			int ms = Integer.parseInt(hex.substring(8), 16);
			assertTrue(s >= before && s <= before + 5);
			assertTrue(ms < 1000);
			assertTrue(t.answers.getItem(0).endsWith("answered " + s + " s " + ms + " ms"));
			assertEquals(1, t.answers.getItemCount());
		} finally {
			h.close();
		}
	}
}
