/*
 * Drives the NanoRangeCheck plug-in through its Add node dialog and through type-110 packets sent
 * by the harness's node. add starts a new project, schedules a 200 ms timer that fills and
 * confirms the dialog, then runs the add action and collects column 3 of every table row. The main
 * test checks the range rows, counts results for the selected row, saves the project as csv,
 * reopens it and clears the measurements.
 */
package ishell.plugins.NanoRangeCheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ishell.plugins.PluginHarness;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

public class PluginNanoRangeCheckTest {

	/**
	 * NODE is the MAC typed into the dialog; ANCHOR is a second address that has no row of its
	 * own.
	 */
	private static final long NODE = 0x0011223344556677L, ANCHOR = 0x00000000000000a1L;

	/**
	 * The 20-byte payload holds source and destination as 8-byte big-endian longs and then the
	 * distance as a 4-byte float, hex-encoded after "packet 110".
	 */
	private static String result(long src, long dest, float distance) {
		return "packet 110 " + PluginHarness.hex(ByteBuffer.allocate(20).putLong(src).putLong(dest).putFloat(distance).array());
	}

	/**
	 * Depth-first, with each parent before its children, so the Text fields come in the dialog's
	 * widget order.
	 */
	private static void widgets(Control c, List<Control> all) {
		all.add(c);
		if (c instanceof Composite)
			for (Control child : ((Composite) c).getChildren())
				widgets(child, all);
	}

	/** Fills the Add node dialog as a user would and presses Ok */
	private static void fillDialog(Shell shell, String... texts) {
		List<Control> all = new ArrayList<Control>();
		widgets(shell, all);
		// i counts only Text widgets; texts needs at least as many entries as there are Text
		// widgets before the Ok button, or the index runs past the array.
		int i = 0;
		for (Control c : all) {
			if (c instanceof Text)
				((Text) c).setText(texts[i++]);
			// The walk stops at Ok, so no Text after the button is ever filled.
			if (c instanceof Button && ((Button) c).getText().equals("Ok")) {
				c.notifyListeners(SWT.Selection, new Event());
				return;
			}
		}
	}

	/** Adds nodes through the dialog with this range text and gives the real ranges in the table */
	private static String add(PluginHarness h, PluginNanoRangeCheck p, String range) {
		p.newProject();
		// The timer is scheduled before run, because run opens the dialog and does not return
		// until it closes; the timer fires inside that dialog's event loop.
		h.display.timerExec(200, () -> {
			for (Shell s : h.display.getShells())
				if (s.getText().equals("Add node"))
					fillDialog(s, "1", "nano", "0x0011223344556677", range);
		});
		p.addNodeAction.run();
		String ranges = "";
		for (int i = 0; i < p.table.getItemCount(); i++)
			ranges += p.table.getItem(i).getText(3) + " ";
		return ranges;
	}

	@Test
	public void recordsResultsOfTheSelectedNodeAndSavesAndOpensTheProject() throws Exception {
		PluginHarness h = new PluginHarness();
		try {
			PluginNanoRangeCheck p = h.activate(PluginNanoRangeCheck.class);
			// the maximum of a fractional step is kept; a step of 0 or a word adds nothing
			assertEquals("0.00 0.10 0.20 0.30 ", add(h, p, "0:0.3:0.1"));
			assertEquals("", add(h, p, "one"));
			assertEquals("", add(h, p, "1:2:0"));
			h.display.timerExec(200, () -> {
				for (Shell s : h.display.getShells())
					if (s.getText().equals("Add node"))
						fillDialog(s, "1", "nano", "0x0011223344556677", "1:3:0.5");
			});
			p.addNodeAction.run();
			// The range 1 to 3 in steps of 0.5 gives 1.0, 1.5, 2.0, 2.5 and 3.0, five rows, and
			// row 1 is 1.50.
			assertEquals(5, p.table.getItemCount());
			assertEquals("1.50", p.table.getItem(1).getText(3));

			p.table.setSelection(1);
			h.node.command(result(NODE, ANCHOR, 1.25f));
			// Only the 1.25 and 1.75 results name NODE on one side; with this one and the short
			// packet ignored, column 6 reaches 2.
			h.node.command(result(ANCHOR, ANCHOR, 9f)); // neither side is the node
			h.node.command("packet 110 00112233445566770000"); // too short
			h.node.command(result(ANCHOR, NODE, 1.75f));
			h.waitFor("two results", () -> p.table.getItem(1).getText(6).equals("2"));
			// 1.500 is the mean of 1.25 and 1.75.
			assertEquals("1.500", p.table.getItem(1).getText(4));
			assertEquals("0", p.table.getItem(0).getText(6));

			File f = File.createTempFile("nano", ".csv");
			f.delete();
			p.saveProject(f.getPath());
			List<String> lines = Files.readAllLines(f.toPath());
			// A header plus one line per result; the node is the source in one line and the
			// destination in the other.
			assertEquals(3, lines.size());
			assertEquals("1;0x0011223344556677;null;0x00000000000000a1;1.5;1.25;", lines.get(1));
			assertEquals("null;0x00000000000000a1;1;0x0011223344556677;1.5;1.75;", lines.get(2));

			p.actions.newProjectAction.run();
			assertEquals(0, p.table.getItemCount());
			p.openProject(f.getPath());
			// Reopening gives one row, the selected range with its results, not the five ranges
			// added before.
			assertEquals(1, p.table.getItemCount());
			assertEquals("1.50", p.table.getItem(0).getText(3));
			assertEquals("1.500", p.table.getItem(0).getText(4));
			assertEquals("2", p.table.getItem(0).getText(6));
			assertTrue(p.nodes.get(0).getNodeMac().toString().equals("0x0011223344556677"));

			// Clear keeps the row but empties its measurements.
			p.actions.clearAction.run();
			assertEquals("0", p.table.getItem(0).getText(6));
			assertEquals(0, p.nodes.get(0).getMeasure_values().size());
			f.delete();
		} finally {
			h.close();
		}
	}
}
