/*
 * Types text into the messenger plug-in and sends it, then checks that the node gets it as a
 * type-112 packet, that the echo is logged after the sent line and that the input is cleared.
 */
package ishell.plugins.messenger;

import ishell.plugins.PluginHarness;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.junit.Test;

public class MessengerPluginTest {

	@Test
	public void sendsTextAndLogsTheEcho() throws Exception {
		PluginHarness h = new PluginHarness();
		try {
			MessengerPlugin m = h.activate(MessengerPlugin.class);
			m.input.setText("hello node");
			m.sendButton.notifyListeners(SWT.Selection, new Event());
			// The hex is the ten ASCII bytes of "hello node".
			h.node.waitForOutput("rx packet type=112 len=10 hex=68656c6c6f206e6f6465", 5000);
			h.waitFor("the echo", () -> m.logView.getText().contains("received: hello node"));
			org.junit.Assert.assertTrue(m.logView.getText().startsWith("sent: hello node\n"));
			org.junit.Assert.assertEquals("", m.input.getText());
		} finally {
			h.close();
		}
	}
}
