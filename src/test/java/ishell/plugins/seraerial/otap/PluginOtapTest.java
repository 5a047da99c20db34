/*
 * Programs nodes over the air with the OTAP plug-in from one 5000-byte random file, checking the
 * plug-in's table rows and the node's report of the received image and its CRC-32. Setup writes
 * the file, computes its CRC-32 once, and opens one harness and plug-in that all tests share, so
 * each test relies on Start being enabled again at the end of the one before.
 */
package ishell.plugins.seraerial.otap;

import ishell.plugins.PluginHarness;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.zip.CRC32;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.TableItem;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class PluginOtapTest {

	private static PluginHarness h;
	private static PluginOtap otap;
	private static File bin;
	private static String crc;

	@BeforeClass
	public static void setUp() throws Exception {
		// 5000 bytes: chunks of 2048, 2048 and 904 bytes
		byte[] image = new byte[5000];
		// The fixed seed 7 makes the image the same on every run.
		new Random(7).nextBytes(image);
		bin = File.createTempFile("otap", ".bin");
		Files.write(bin.toPath(), image);
		CRC32 c = new CRC32();
		c.update(image);
		// Lower-case hex without leading zeros, as Long.toHexString gives it, matched against the
		// node's crc32 text.
		crc = Long.toHexString(c.getValue());
		h = new PluginHarness();
		otap = h.activate(PluginOtap.class);
	}

	@AfterClass
	public static void tearDown() {
		h.close();
		bin.delete();
	}

	/**
	 * Firing a Selection event on Start runs the plug-in's own start handler.
	 */
	private void start(String ids) {
		otap.fileText.setText(bin.getPath());
		otap.idsText.setText(ids);
		otap.startButton.notifyListeners(SWT.Selection, new Event());
	}

	private String rows() {
		StringBuilder s = new StringBuilder();
		for (TableItem item : otap.table.getItems())
			s.append(item.getText(0) + " " + item.getText(1) + " " + item.getText(2) + "; ");
		return s.toString();
	}

	@Test
	public void programsTwoNodes() {
		// "0x5, 6" shows ids in hex or decimal separated by a comma; "5 7" below separates them by
		// a space.
		start("0x5, 6");
		// Each row reads id, chunks done out of 3, and status.
		h.waitFor("both nodes", () -> rows().equals("0x0005 3 / 3 DONE; 0x0006 3 / 3 DONE; "));
		h.node.waitForOutput("otap node=5 done chunks=3 image=5000 crc32=" + crc + " ok=true", 5000);
		h.node.waitForOutput("otap node=6 done chunks=3 image=5000 crc32=" + crc + " ok=true", 5000);
		h.waitFor("Start enabled", () -> otap.startButton.isEnabled());
	}

	@Test
	public void resendsLostPacketsAndFailsASilentNode() {
		h.node.command("otap drop 3");
		h.node.command("otap silent 7");
		start("5 7");
		// packets 0 to 2 of chunk 0 were lost and are sent again
		h.node.waitForOutput("otap node=5 chunk=0 holds=fffffff8", 5000);
		// Node 7 never answers, so its row ends FAILED with no chunk done.
		h.waitFor("both nodes", () -> rows().equals("0x0005 3 / 3 DONE; 0x0007 0 / 3 FAILED; "));
		h.node.waitForOutput("otap node=5 done chunks=3 image=5000 crc32=" + crc + " ok=true", 5000);
	}
}
