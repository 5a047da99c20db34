/*
 * Drives the Flash Loader tab of MainWindow against a StandInNode. start writes a 4096-byte bin,
 * compiles a small C program with gcc into an ELF, and names both in a settings file given through
 * the ishell.settings property before connecting the node and opening the window. Tests click
 * buttons through Gui on the test thread and pump the SWT event loop until the view is back in
 * COMPLETED or the Serial Monitor shows the node's lines. The window, node and temp directory are
 * shared by all tests and removed in stop.
 */
package ishell.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ishell.StandInNode;
import ishell.device.Operation;
import ishell.device.iSenseDevice;
import ishell.device.iSenseDeviceListenerAdapter;
import ishell.gui.FlashLoaderView.FlashViewMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The Flash Loader tab of the main window against the node stand-in. */
public class FlashLoaderTest {

	private static File dir;
	private static StandInNode node;
	private static MainWindow window;
	private static FlashLoaderView view;

	@BeforeClass
	public static void start() throws Exception {
		dir = Files.createTempDirectory("ishell-flash").toFile();
		File bin = new File(dir, "program.bin");
		byte[] image = new byte[4096];
		// Bytes that change from offset to offset, so the image is not uniform.
		for (int i = 0; i < image.length; i++) image[i] = (byte) (i * 7);
		Files.write(bin.toPath(), image);
		File source = new File(dir, "program.c");
		// ishell_table is 300 ints, 1200 bytes with 4-byte ints, which
		// startsWithTheLastElfShownAndTheMessageModeChecked looks for in the symbol table.
		Files.write(source.toPath(), ("int ishell_table[300] = { 1 };\n"
				+ "int ishell_function(int a) { return ishell_table[a] * 3; }\n"
				+ "int main(void) { return ishell_function(2); }\n").getBytes());
		File elf = new File(dir, "program.or32");
		// Needs gcc on the PATH and exit code 0; inheritIO shows the compiler's messages in the
		// test output.
		assertEquals(0, new ProcessBuilder("gcc", "-o", elf.getPath(), source.getPath()).inheritIO().start().waitFor());
		File settings = new File(dir, "settings.properties");
		Files.write(settings.toPath(), ("bin_file=" + bin + "\nor32_file=" + elf + "\n").getBytes());
		// Set before connect and Gui.open, which go through Settings.
		System.setProperty("ishell.settings", settings.getPath());
		node = StandInNode.start();
		node.connect();
		window = Gui.open();
		view = window.flashLoaderView;
	}

	@AfterClass
	public static void stop() {
		window.close();
		node.close();
		for (File f : dir.listFiles()) f.delete();
		dir.delete();
	}

	private static String status() {
		return Gui.text(window.getShell()); // the status line is a label of the shell
	}

	/** Clicks the button and waits until the view is back in COMPLETED. */
	private static void run(String button) {
		Gui.click(Gui.button(view, button));
		// Checks the click really started something, so a button that does nothing fails here
		// instead of passing at once.
		assertTrue(view.flashViewMode != FlashViewMode.COMPLETED);
		Gui.waitFor(() -> view.flashViewMode == FlashViewMode.COMPLETED, 20000);
	}

	@Test
	public void flashesTheBinAndTheNodeRunsIt() {
		// Only the monitor text added after this count is searched, so lines from earlier tests
		// don't count.
		int shown = monitor().getCharCount();
		run("Start");
		assertTrue(status(), status().contains("Flash done."));
		// 4096 is the length of the bin written in start.
		Gui.waitFor(() -> monitor().getText().substring(shown).contains("run 0x0 image=4096"), 5000);
	}

	@Test
	public void writesAndReadsTheMac() {
		Text mac = Gui.find(view.macAddressComponent, Text.class).get(0);
		mac.setText("0x0011223344556677");
		run("Write MAC Address");
		assertTrue(status(), status().contains("MAC write done."));
		// Cleared so that only the read can fill the field again.
		mac.setText("");
		run("Read MAC Address");
		assertEquals("0x0011223344556677", view.macAddressComponent.getMac().toString());
	}

	/** While another operation holds the node, Read and Write MAC start nothing and the view stays usable. */
	@Test
	public void macButtonsThatStartNothingLeaveTheViewCompleted() throws Exception {
		CountDownLatch started = new CountDownLatch(1), release = new CountDownLatch(1);
		// Holds the device with an operation of its own: the progress callback tells the test it
		// has started, and release keeps it waiting until the test is done.
		Thread busy = new Thread(() -> iSenseDevice.getISenseDevice().runOperation(Operation.READ_FLASH, (bootloader, progress) -> {
			release.await();
			bootloader.run(0);
			return null;
		}, new iSenseDeviceListenerAdapter() {
			public void operationProgress(Operation operation, float part) { started.countDown(); }
		}));
		busy.start();
		try {
			assertTrue(started.await(5, TimeUnit.SECONDS));
			Gui.find(view.macAddressComponent, Text.class).get(0).setText("0x0011223344556677");
			Gui.click(Gui.button(view, "Read MAC Address"));
			// The click must leave the view in COMPLETED, as the device is busy and nothing
			// starts.
			assertEquals(FlashViewMode.COMPLETED, view.flashViewMode);
			Gui.click(Gui.button(view, "Write MAC Address"));
			assertEquals(FlashViewMode.COMPLETED, view.flashViewMode);
		} finally {
			// Released in finally so the busy thread ends and join cannot hang.
			release.countDown();
			busy.join();
		}
	}

	@Test
	public void resetRebootsTheNodeAndTheSerialMonitorShowsItsLines() {
		int shown = monitor().getCharCount();
		Gui.click(Gui.button(view, "Reset device"));
		node.waitForOutput("reboot", 5000);
		// (?s) lets . match line breaks, so "rebooted" and a later "ready" may be on different
		// lines.
		Gui.waitFor(() -> monitor().getText().substring(shown).matches("(?s).*rebooted.*ready.*"), 5000);
	}

	@Test
	public void cancelEndsTheFlashingAndTheNodeRunsAgain() {
		int shown = monitor().getCharCount();
		Gui.click(Gui.button(view, "Start"));
		// After Start the view waits in FLASH_WAITING, where the same button reads "Cancel
		// (Waiting...)".
		assertEquals(FlashViewMode.FLASH_WAITING, view.flashViewMode);
		run("Cancel (Waiting...)");
		assertFalse(status(), status().contains("Flash done."));
		assertEquals("Start", Gui.button(view, "Start").getText());
		// After the cancel the node runs its program again.
		Gui.waitFor(() -> monitor().getText().substring(shown).contains("run 0x0"), 5000);
	}

	@Test
	public void startsWithTheLastElfShownAndTheMessageModeChecked() {
		List<String> symbols = new ArrayList<String>();
		// Name and size columns; 300 × 4 = 1200 for ishell_table.
		for (TableItem item : view.getOr32View().tableView.getTable().getItems()) symbols.add(item.getText(0) + " " + item.getText(1));
		assertTrue(symbols.toString(), symbols.contains("ishell_table 1200"));
		assertTrue(symbols.toString(), symbols.stream().anyMatch(s -> s.startsWith("ishell_function ")));
		assertTrue(Integer.parseInt(view.getOr32View().dataSizeLabel.getText()) >= 1200);

		// No message_mode is in the settings file, yet Packet mode must be checked and Plain text
		// mode not; other tool items are skipped.
		for (IContributionItem item : window.getToolBarManager().getItems()) {
			if (!(item instanceof ActionContributionItem)) continue;
			String text = ((ActionContributionItem) item).getAction().getText();
			boolean checked = ((ActionContributionItem) item).getAction().isChecked();
			if (text.contains("Packet mode")) assertTrue(checked);
			if (text.contains("Plain text mode")) assertFalse(checked);
		}
	}

	private static StyledText monitor() {
		for (CTabItem item : window.tabView.getTabFolder().getItems()) {
			// The first StyledText inside the Serial Monitor tab.
			if ("Serial Monitor".equals(item.getText())) return Gui.find(item.getControl(), StyledText.class).get(0);
		}
		throw new AssertionError("no Serial Monitor tab");
	}
}
