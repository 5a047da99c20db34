package ishell.plugins.flashdump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ishell.plugins.PluginHarness;

import org.eclipse.swt.custom.CCombo;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class FlashDumpPluginTest {

	// one iShell for the class: the device keeps the listeners of an earlier window
	private static PluginHarness h;
	private static FlashDumpPlugin plugin;

	@BeforeClass
	public static void open() throws Exception {
		h = new PluginHarness();
		plugin = h.activate(FlashDumpPlugin.class);
	}

	@AfterClass
	public static void close() {
		h.close();
	}

	@Before
	public void clear() {
		plugin.textView.setText("");
	}

	/** Sets the start and end combos (the tool bar's two CCombos) and presses Read. */
	private void read(String start, String end) {
		CCombo[] combos = new CCombo[2];
		int i = 0;
		for (Object c : plugin.getToolBar().getChildren())
			if (c instanceof CCombo)
				combos[i++] = (CCombo) c;
		combos[0].setText(start);
		combos[1].setText(end);
		plugin.readAction.run();
	}

	/** FIRST to FIRST reads the whole first sector from the node, 16 bytes a line. */
	@Test
	public void readsTheFirstSector() {
		read("FIRST", "FIRST");
		h.waitFor("the last line of the first sector", () -> plugin.textView.getText().contains("07ff0 - 07fff: "));
		String[] lines = plugin.textView.getText().split("\n");
		assertEquals(2048, lines.length);
		assertEquals("00000 - 0000f: ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ", lines[0]);
		// the stand-in's MAC and the start of its licence
		assertEquals("00030 - 0003f: 00 15 8d 00 00 00 12 34 a0 a1 a2 a3 a4 a5 a6 a7 ", lines[3]);
	}

	/** A bad address, or an end before the start, is reported in the tab and reads nothing. */
	@Test
	public void badEntryIsReported() {
		read("zz", "FIRST");
		read("SECOND", "0x7fff");
		String[] lines = plugin.textView.getText().split("\n");
		assertEquals(2, lines.length);
		assertTrue(lines[0], lines[0].startsWith("Invalid range 'zz' - 'FIRST'"));
		assertTrue(lines[1], lines[1].startsWith("Invalid range 'SECOND' - '0x7fff'"));
		assertNull(plugin.flashReaderThread);
	}
}
