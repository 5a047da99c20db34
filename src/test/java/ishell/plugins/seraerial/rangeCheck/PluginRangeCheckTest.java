/*
 * Tests the range-check plugin in two ways. The first test builds the GUI, ElementList, handlers
 * and ButtonListener directly and drives the listener with synthetic action events. The second
 * activates the plugin through PluginHarness and clicks the real Swing buttons while the node
 * answers on the serial link. The first test checks that a failed write and a cyclic next-node
 * link are not reported as done; the second checks the command packets sent and the row written to
 * the spreadsheet. Both create entries in the working directory and remove them in finally.
 */
package ishell.plugins.seraerial.rangeCheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import ishell.plugins.PluginHarness;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;

import javax.swing.JButton;
import javax.swing.JTextArea;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.widgets.Composite;
import org.junit.Test;

public class PluginRangeCheckTest {

	/**
	 * Depth-first, pre-order search: each child is tested, then searched, before its next sibling,
	 * so the first match in tree order wins; returns null if none matches. A non-null text is
	 * compared through a JButton cast, so it may only be used with type JButton.
	 */
	private static <T> T find(Container root, Class<T> type, String text) {
		for (Component c : root.getComponents()) {
			if (type.isInstance(c) && (text == null || text.equals(((JButton) c).getText())))
				return type.cast(c);
			if (c instanceof Container) {
				T found = find((Container) c, type, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/**
	 * Calls the listener directly with the button label as action command, so no window or event
	 * thread is involved.
	 */
	private static void press(ButtonListener l, String button) {
		l.actionPerformed(new ActionEvent(l, ActionEvent.ACTION_PERFORMED, button));
	}

	@Test
	public void refusesACyclicChainAndReportsFilesItCannotWrite() throws Exception {
		// A missing node list file gives an empty list rather than an exception.
		assertEquals(0, new XMLHandler("missing.xml").readNodeList().getListLength());
		// a folder stands where the xls file and the node list would be written
		File dir = new File("versuch900.xls");
		dir.mkdir();
		try {
			ElementList list = new XMLHandler("nodelist.xml").readNodeList();
			GUI gui = new GUI(list);
			XLSHandler xls = new XLSHandler();
			xls.createNewFile();
			ButtonListener l = new ButtonListener(list, xls, new XMLHandler(dir.getPath()), null, gui, 900);
			gui.getGUI(l, null);
			JTextArea text = gui.getTextArea();
			// Node at index 0 is loaded and the node at index 1 is added as its next address,
			// which links node 1 to node 2 before any write.
			list.setSelectedIndex(0);
			press(l, "Load Node");
			list.setSelectedIndex(1);
			press(l, "Add NodeAdr");
			press(l, "write File");
			// The whole text area is the failure message, so a failing run shows what was logged.
			assertFalse(text.getText(), text.getText().contains("has been written"));

			// node 1 leads to node 2, so node 2 may not lead to node 1
			press(l, "Load Node");
			gui.getFormularFields().setTextInField(8, "1");
			press(l, "Save Node");
			// Index 1 is the second node; its next node must stay null because the save was
			// refused.
			assertNull(list.getNode(1).getNextNode());
			assertFalse(text.getText(), text.getText().contains("updated"));
		} finally {
			// File.delete removes the folder only while it is empty; it runs even when an
			// assertion fails.
			dir.delete();
		}
	}

	@Test
	public void sendsCommandsAndWritesReceivedDataToTheSheet() throws Exception {
		PluginHarness h = new PluginHarness();
		File xls = new File("versuch000.xls");
		try {
			PluginRangeCheck r = h.activate(PluginRangeCheck.class);
			// The tab's first child is an SWT Composite embedding AWT; SWT_AWT.getFrame returns
			// that frame so find can search its Swing components.
			Container frame = SWT_AWT.getFrame((Composite) r.getTabContainer(false).getChildren()[0]);
			ElementList list = find(frame, ElementList.class, null);
			JTextArea text = find(frame, JTextArea.class, null);

			// node 1 (address 1), followed by node 2 (address 2, 10 m away), from nodelist.xml
			list.setSelectedIndex(0);
			// doClick goes through the buttons' own listeners, unlike press in the first test.
			find(frame, JButton.class, "Load Node").doClick();
			list.setSelectedIndex(1);
			find(frame, JButton.class, "Add NodeAdr").doClick();
			find(frame, JButton.class, "config Node").doClick();
			h.node.waitForOutput("src=1799 dest=1 lqi=0 tries=0 opts=0 len=1 content=42", 5000);
			// command 11, channel 11, power 0, next node 2, 100 packets, power 0..3, hopping 0
			h.node.waitForOutput("src=1799 dest=1 lqi=0 tries=0 opts=0 len=10 content=0b0b0000020064000300", 5000);
			find(frame, JButton.class, "start Test").doClick();
			h.node.waitForOutput("src=1799 dest=1 lqi=0 tries=0 opts=0 len=1 content=16", 5000);

			// node 2 heard node 1's packet 5 with LQI 180 at power -3 on channel 11
			h.node.command("seraerial 2 1799 200 370702000500b4fd0b");
			h.waitFor("the data", () -> text.getText().contains("Packet with data received from 2"));
			find(frame, JButton.class, "get Data").doClick();
			h.node.waitForOutput("src=1799 dest=1 lqi=0 tries=0 opts=0 len=1 content=21", 5000);
			find(frame, JButton.class, "write File").doClick();

			// Row index 1 of sheet "Node 1" is read; column 0 is skipped and columns 1 to 8 fill
			// cells[0..7].
			HSSFRow row = new HSSFWorkbook(new FileInputStream(xls)).getSheet("Node 1").getRow(1);
			double[] cells = new double[8];
			for (int i = 1; i < 9; i++)
				cells[i - 1] = row.getCell(i).getNumericCellValue();
			// SeqNo, SrcID, SrcAddr, Aerial, Power, Distance, LQI, Channel
			assertEquals("[5.0, 2.0, 2.0, 0.0, -3.0, 10.0, 180.0, 11.0]", java.util.Arrays.toString(cells));
		} finally {
			xls.delete();
			h.close();
		}
	}
}
