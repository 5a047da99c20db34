/*
 * Sends SerAerial packets from node 0x1a to the packet-loss plug-in and checks the single table
 * row of node, received, lost and loss rate.
 */
package ishell.plugins.seraerial.paketverlust;

import static org.junit.Assert.assertEquals;

import ishell.plugins.PluginHarness;

import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.junit.Test;

public class PluginPaketverlustTest {

	@Test
	public void countsLostPacketsFromGapsInTheSerials() throws Exception {
		PluginHarness h = new PluginHarness();
		try {
			PluginPaketverlust p = h.activate(PluginPaketverlust.class);
			// The table is taken as the first child of the plug-in's tab container.
			Table table = (Table) p.getTabContainer(false).getChildren()[0];
			// serials 1, 2 and 5 from node 0x1a: 3 received, 2 lost; another type is not counted
			h.node.command("seraerial 0x1a 0xffff 200 4200000000000001");
			h.node.command("seraerial 0x1a 0xffff 200 4200000000000002");
			h.node.command("seraerial 0x1a 0xffff 200 4300000000000004");
			h.node.command("seraerial 0x1a 0xffff 200 4200000000000005");
			// Waits for the received count to reach 3 before the whole row is read.
			h.waitFor("the row", () -> table.getItemCount() == 1 && table.getItem(0).getText(1).equals("3"));
			TableItem row = table.getItem(0);
			// Two lost out of five serials spanned gives 40.00 %.
			assertEquals("0x001a 3 2 40.00 %",
					row.getText(0) + " " + row.getText(1) + " " + row.getText(2) + " " + row.getText(3));
		} finally {
			h.close();
		}
	}
}
