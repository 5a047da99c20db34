package ishell.plugins.flashdump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ishell.plugins.PluginHarness;

import org.eclipse.swt.custom.CCombo;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class FlashDumpPluginTest {

	private PluginHarness h;
	private FlashDumpPlugin plugin;

	@Before
	public void open() throws Exception {
		h = new PluginHarness();
		plugin = h.activate(FlashDumpPlugin.class);
	}

	@After
	public void close() {
		h.close();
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
		assertTrue(lines[0], lines[0].matches("00000 - 0000f: ([0-9a-f]{2} ){16}"));
		assertTrue(lines[3], lines[3].startsWith("00030 - 0003f: " + MAC));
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
