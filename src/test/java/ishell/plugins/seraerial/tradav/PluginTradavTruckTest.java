/*
 * Activates the Tradav truck plugin once for the whole class and finds the Associate button, the
 * log and the Text fields by walking its SWT tree. One test runs an association to completion and
 * checks a base debug message in the log. The other makes a lock silent, forces the association
 * task past its timeout by replacing its start time, then starts a second association. Both tests
 * share the plugin, its widgets and the node's state, such as nodes set silent.
 */
package ishell.plugins.seraerial.tradav;

import ishell.plugins.PluginHarness;
import ishell.util.TimeDiff;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class PluginTradavTruckTest {

	// one iShell for the class: the device keeps the listeners of an earlier window
	private static PluginHarness h;
	private static PluginTradavTruck t;
	private static Button associate;
	private static StyledText log;
	/**
	 * Every Text in tree order; index 1 is the lock address field, as the log line after setting
	 * it to 0x33 shows.
	 */
	private static List<Text> macs = new ArrayList<Text>();

	/**
	 * Returns c followed by all its descendants in pre-order, so the collected fields keep the
	 * tree order.
	 */
	private static List<Control> all(Control c) {
		List<Control> found = new ArrayList<Control>();
		found.add(c);
		if (c instanceof Composite)
			for (Control child : ((Composite) c).getChildren())
				found.addAll(all(child));
		return found;
	}

	@BeforeClass
	public static void open() throws Exception {
		h = new PluginHarness();
		t = h.activate(PluginTradavTruck.class);
		for (Control c : all(t.getTabContainer(true))) {
			if (c instanceof Button && ((Button) c).getText().equals("Associate"))
				associate = (Button) c;
			// If there were several StyledText widgets, the last one found would be kept.
			if (c instanceof StyledText)
				log = (StyledText) c;
			if (c instanceof Text)
				macs.add((Text) c);
		}
	}

	@AfterClass
	public static void close() {
		h.close();
	}

	@Test
	public void associatesTruckAndLockAndShowsDebugMessages() throws Exception {
		// Fires the Selection listeners directly with an empty Event, as a click would.
		associate.notifyListeners(SWT.Selection, new Event());
		// the stand-in answers both requests (0x67: base 0x5555, lock 0x0021) with 0x68 success 1
		h.node.waitForOutput("src=0 dest=21845 lqi=0 tries=0 opts=0 len=5 content=6755550021", 5000);
		h.node.waitForOutput("src=0 dest=33 lqi=0 tries=0 opts=0 len=5 content=6755550021", 5000);
		// A null task means the association has finished.
		h.waitFor("both confirms", () -> t.associate == null);

		// base debug message: voltage 3300, partner 0x21, IO 1 0, trailer 3000 mV, threshold 4000
		h.node.command("seraerial 0x5555 0 200 660ce4002101000bb80fa0");
		h.waitFor("the base's values", () -> log.getText().contains(
				"Base[0x5555]: V=3300, Lock=0x0021, Io0=1, Io1=0, trailerMV=3000, trailerThresh=4000"));
	}

	@Test
	public void aTimeoutEndsTheTaskAndANewOneCanStart() throws Exception {
		// lock 0x33 never answers; the task is made older than the 20 s timeout
		h.node.command("otap silent 0x33");
		// Only the lock request to 0x33 (dest 51) is expected, since that node never answers.
		macs.get(1).setText("0x33");
		associate.notifyListeners(SWT.Selection, new Event());
		h.node.waitForOutput("src=0 dest=51 lqi=0 tries=0 opts=0 len=5 content=6755550033", 5000);
		// A TimeDiff fixed at 20001 ms, one past the 20 s timeout, so the task times out without
		// the test waiting 20 seconds.
		t.associate.setStartTime(new TimeDiff() {
			public long ms() {
				return 20001;
			}
		});
		h.waitFor("the timeout", () -> t.associate == null && associate.getText().equals("Associate")
				&& log.getText().contains("Association failed due to a timeout, lock(0x0000000000000033,false)"));

		// A lock that answers again, to show a new task can start after the timeout.
		macs.get(1).setText("0x21");
		associate.notifyListeners(SWT.Selection, new Event());
		h.waitFor("the second association", () -> associate.getText().equals("Associate") && log.getText()
				.contains("Association of lock(0x0000000000000021) with truck(0x0000000000005555) done"));
	}
}
