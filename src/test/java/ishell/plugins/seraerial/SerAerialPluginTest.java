/*
 * Checks how SerAerialPlugin turns SERAERIAL payloads into packets and confirms, and that a
 * transmit reaches the node and its confirm comes back. Recorder subclasses the plug-in and
 * collects what its callbacks receive in copy-on-write lists, which can be appended from the
 * receiving thread while the test reads them. The first test feeds payloads straight to
 * receivePacket; the second registers a Recorder with the device and waits for the node's output.
 */
package ishell.plugins.seraerial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import ishell.device.MessagePacket;
import ishell.device.iSenseDevice;
import ishell.plugins.PacketTypes;
import ishell.plugins.PluginHarness;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;

import org.junit.Test;

public class SerAerialPluginTest {

	static class Recorder extends SerAerialPlugin {
		final List<SerAerialPacket> packets = new CopyOnWriteArrayList<SerAerialPacket>();
		final List<SerAerialPacket> confirms = new CopyOnWriteArrayList<SerAerialPacket>();

		public void seraerialInit() {}
		public void seraerialHandlePacket(SerAerialPacket p) { packets.add(p); }
		public void seraerialHandleConfirm(SerAerialPacket p) { confirms.add(p); }
		public void seraerialShutdown() {}
		public String getName() { return "Recorder"; }
		public String getDescription() { return ""; }
	}

	/**
	 * Each int is cast to byte, so values up to 0xff such as 0xaa fit.
	 */
	private static MessagePacket packet(int... bytes) {
		byte[] b = new byte[bytes.length];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) bytes[i];
		return new MessagePacket(PacketTypes.SERAERIAL, b);
	}

	@Test
	public void receivedPayloadsBecomePacketsAndConfirms() {
		Recorder r = new Recorder();
		// Kind 0: src 0x1234, dest 0xffff, lqi 200, tries 3, opts 1, len 2; of the three content
		// bytes only the first two are kept, as the assertions show.
		r.receivePacket(packet(0, 0x12, 0x34, 0xff, 0xff, 200, 3, 1, 2, 0xaa, 0xbb, 0xcc));
		// Kind 1 is a confirm: src 5, dest 0x8007, lqi 0, tries 2, opts 0, len 0.
		r.receivePacket(packet(1, 0, 5, 0x80, 7, 0, 2, 0, 0));
		// a header cut short and content shorter than len are dropped
		r.receivePacket(packet(0, 0, 5, 0, 7, 0, 0, 0));
		r.receivePacket(packet(0, 0, 5, 0, 7, 0, 0, 0, 2, 1));

		assertEquals(1, r.packets.size());
		SerAerialPacket p = r.packets.get(0);
		assertEquals(0x1234, p.getSrc());
		assertEquals(0xffff, p.getDest());
		assertEquals(200, p.getLqi());
		assertEquals(3, p.getTries());
		assertEquals(1, p.getOpts());
		assertEquals(2, p.getLen());
		assertArrayEquals(new byte[] { (byte) 0xaa, (byte) 0xbb }, p.getContent());

		assertEquals(1, r.confirms.size());
		assertEquals(5, r.confirms.get(0).getSrc());
		assertEquals(0x8007, r.confirms.get(0).getDest());
		assertEquals(2, r.confirms.get(0).getTries());
	}

	@Test
	public void transmitSendsThePacketAndTheNodeConfirms() throws Exception {
		PluginHarness h = new PluginHarness();
		Recorder r = new Recorder();
		try {
			// Registered with the device so the node's confirm reaches r; the finally block
			// deregisters it.
			iSenseDevice.getISenseDevice().registerListener(r, PacketTypes.SERAERIAL);
			SerAerialPacket p = new SerAerialPacket();
			p.setSrc(0x0102);
			p.setDest(0xffff);
			p.setContent(new byte[] { 0x10, 0x7f });
			r.seraerialTransmit(p);
			// The node prints src and dest in decimal: 0x0102 is 258 and 0xffff is 65535.
			h.node.waitForOutput("rx seraerial kind=0 src=258 dest=65535 lqi=0 tries=0 opts=0 len=2 content=107f", 5000);
			h.waitFor("the confirm", () -> r.confirms.size() == 1);
			assertEquals(0x0102, r.confirms.get(0).getSrc());
			assertEquals(0xffff, r.confirms.get(0).getDest());
		} finally {
			iSenseDevice.getISenseDevice().deregisterListener(r);
			h.close();
		}
	}
}
