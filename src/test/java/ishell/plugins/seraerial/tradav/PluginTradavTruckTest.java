package ishell.plugins.seraerial.tradav;

import ishell.plugins.PluginHarness;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.junit.Test;

public class PluginTradavTruckTest {

	private static List<Control> all(Control c) {
		List<Control> found = new ArrayList<Control>();
		found.add(c);
		if (c instanceof Composite)
			for (Control child : ((Composite) c).getChildren())
				found.addAll(all(child));
		return found;
	}

	@Test
	public void associatesTruckAndLockAndShowsDebugMessages() throws Exception {
		PluginHarness h = new PluginHarness();
		try {
			PluginTradavTruck t = h.activate(PluginTradavTruck.class);
			List<Control> controls = all(t.getTabContainer(true));
			StyledText log = null;
			for (Control c : controls) {
				if (c instanceof Button && ((Button) c).getText().equals("Associate"))
					c.notifyListeners(SWT.Selection, new Event());
				if (c instanceof StyledText)
					log = (StyledText) c;
			}
			// the stand-in answers both requests (0x67: base 0x5555, lock 0x0021) with 0x68 success 1
			h.node.waitForOutput("src=0 dest=21845 lqi=0 tries=0 opts=0 len=5 content=6755550021", 5000);
			h.node.waitForOutput("src=0 dest=33 lqi=0 tries=0 opts=0 len=5 content=6755550021", 5000);
			h.waitFor("both confirms", () -> t.associate == null);

			// base debug message: voltage 3300, partner 0x21, IO 1 0, trailer 3000 mV, threshold 4000
			h.node.command("seraerial 0x5555 0 200 660ce4002101000bb80fa0");
			StyledText text = log;
			h.waitFor("the base's values", () -> text.getText().contains(
					"Base[0x5555]: V=3300, Lock=0x0021, Io0=1, Io1=0, trailerMV=3000, trailerThresh=4000"));
		} finally {
			h.close();
		}
	}
}
