/*
 * Streams radio packets from node 3 into the wireless monitor and checks the rate text and that
 * two charts appear. It then calls the timer update and the packet handler concurrently, on the
 * test thread and a second thread, while the SWT display dispatches, and checks that the chart
 * count stays at two.
 */
package ishell.plugins.seraerial.wirelessmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ishell.plugins.PluginHarness;
import ishell.plugins.seraerial.SerAerialPacket;

import java.awt.Container;
import java.awt.Frame;

import javax.swing.JProgressBar;

import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.widgets.Composite;
import org.junit.Test;

public class PluginWirelessMonitorTest {

	@Test
	public void showsTheRateAndAnLqiChartOfReceivedPackets() throws Exception {
		PluginHarness h = new PluginHarness();
		try {
			PluginWirelessMonitor w = h.activate(PluginWirelessMonitor.class);
			Frame frame = SWT_AWT.getFrame((Composite) w.getTabContainer(false).getChildren()[0]);
			// The rate bar and the chart container are taken by their position in the frame.
			JProgressBar rate = (JProgressBar) frame.getComponent(0);
			Container charts = (Container) frame.getComponent(1);
			// 20 bytes every 20 ms from node 3 for a few seconds
			for (int i = 0; i < 300; i++) {
				// 300 packets of 20 bytes with 20 ms pauses, about six seconds of traffic.
				h.node.command("seraerial 3 0xffff 150 000102030405060708090a0b0c0d0e0f10111213");
				h.node.command("sleep 20");
			}
			h.waitFor("a rate", () -> rate.getValue() > 0);
			// Both numbers must be positive integers without leading zeros.
			assertTrue(rate.getString(), rate.getString().matches("[1-9]\\d* bits/sec \\([1-9]\\d* bytes/sec\\)"));
			// the rate chart and the link quality chart
			h.waitFor("two charts", () -> charts.getComponentCount() == 2);

			// after the packets, one arrives while the timer's update runs on the display thread
			h.node.command("text end");
			// The node echoes this line only after the commands queued before it, so the packet
			// stream is over.
			h.node.waitForOutput("tx text end", 20000);
			SerAerialPacket p = new SerAerialPacket();
			p.setSrc(4);
			p.setContent(new byte[20]);
			for (int i = 0; i < 2; i++) {
				Thread.sleep(1100);
				w.timerServiceTimeout();
				// The packet arrives on another thread while this thread dispatches display work,
				// so both run at the same time.
				Thread packet = new Thread(() -> w.seraerialHandlePacket(p));
				packet.start();
				while (h.display.readAndDispatch())
					;
				// Joined before checking, so the handler has finished.
				packet.join();
				assertEquals(2, charts.getComponentCount());
			}
		} finally {
			h.close();
		}
	}
}
