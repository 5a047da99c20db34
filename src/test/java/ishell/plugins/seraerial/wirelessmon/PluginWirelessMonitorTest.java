package ishell.plugins.seraerial.wirelessmon;

import static org.junit.Assert.assertTrue;

import ishell.plugins.PluginHarness;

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
			JProgressBar rate = (JProgressBar) frame.getComponent(0);
			Container charts = (Container) frame.getComponent(1);
			// 20 bytes every 20 ms from node 3 for a few seconds
			for (int i = 0; i < 300; i++) {
				h.node.command("seraerial 3 0xffff 150 000102030405060708090a0b0c0d0e0f10111213");
				h.node.command("sleep 20");
			}
			h.waitFor("a rate", () -> rate.getValue() > 0);
			assertTrue(rate.getString(), rate.getString().matches("[1-9]\\d* bits/sec \\([1-9]\\d* bytes/sec\\)"));
			// the rate chart and the link quality chart
			h.waitFor("two charts", () -> charts.getComponentCount() == 2);
		} finally {
			h.close();
		}
	}
}
