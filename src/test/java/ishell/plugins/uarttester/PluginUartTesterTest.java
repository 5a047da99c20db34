/*
 * Runs the UART tester against the node's echoes, stops the run and checks that every sent packet
 * is counted as received. Then it injects one corrupt echo and checks that only the corrupt count
 * changes.
 */
package ishell.plugins.uarttester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ishell.plugins.PluginHarness;

import org.junit.Test;

public class PluginUartTesterTest {

	@Test
	public void countsTheEchoesOfARunAndACorruptEcho() throws Exception {
		PluginHarness h = new PluginHarness();
		try {
			PluginUartTester u = h.activate(PluginUartTester.class);
			u.startAction.run();
			h.waitFor("five echoes", () -> u.received >= 5);
			u.stopAction.run();
			// Settled when every sent packet is counted once as received, corrupt or lost.
			h.waitFor("the run to settle", () -> u.sent == u.received + u.corrupt + u.lost);
			assertEquals(0, u.corrupt);
			assertEquals(0, u.lost);
			assertTrue(u.startAction.isEnabled());
			// Copied so the lambda compares against a fixed value while u.sent is a changing
			// field.
			int sent = u.sent;
			h.waitFor("the counts in the tab", () -> u.counts.getText().startsWith("Sent: " + sent + "   Received: " + sent));

			// the node sends an echo of sequence 0 with a wrong pattern
			h.node.command("packet 111 00000000" + "00".repeat(16));
			h.waitFor("the corrupt echo", () -> u.corrupt == 1);
			assertEquals(sent, u.received);
			h.waitFor("the corrupt count in the tab", () -> u.counts.getText().contains("Corrupt: 1"));
		} finally {
			h.close();
		}
	}
}
