/*
 * Checks iSenseDevice's packet framing and listener dispatch against one StandInNode shared by the
 * class. The tests send packets through the device or make the node process send packets and text
 * via command, then check what Recorder listeners received and what the node logged. Listeners are
 * registered per test and removed in finally, and the message mode is put back, since the device
 * and node outlive each test.
 */
package ishell.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import ishell.StandInNode;
import ishell.util.Settings;
import ishell.util.Settings.SettingsKey;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The packet protocol against the node stand-in.
 */
public class iSenseDeviceTest
{
    static StandInNode node;
    static iSenseDevice device;

    /** Records what it is told. */
    static class Recorder extends iSenseDeviceListenerAdapter
    {
        /**
         * Blocking queues let the test wait with a timeout for callbacks that arrive from the
         * device.
         */
        LinkedBlockingQueue<MessagePacket> packets = new LinkedBlockingQueue<MessagePacket>();
        LinkedBlockingQueue<MessagePlainText> texts = new LinkedBlockingQueue<MessagePlainText>();

        public void receivePacket(MessagePacket packet)
        {
            packets.add(packet);
        }

        public void receivePlainText(MessagePlainText message)
        {
            texts.add(message);
        }

        /**
         * Skips packets of other types; returns null once a 5 s poll gets nothing, so a missing
         * type fails later on null. Each skipped packet restarts the 5 s.
         */
        MessagePacket next(int type) throws InterruptedException
        {
            MessagePacket p;
            while ((p = packets.poll(5, TimeUnit.SECONDS)) != null && p.getType() != type)
                ;
            return p;
        }
    }

    @BeforeClass
    public static void connect() throws Exception
    {
        node = StandInNode.start();
        node.connect();
        device = iSenseDevice.getISenseDevice();
    }

    @AfterClass
    public static void close()
    {
        node.close();
    }

    @Test
    public void packetsAreFramedBothWaysWithDleDoubled() throws Exception
    {
        Recorder all = new Recorder();
        device.registerListener(all);
        try
        {
            // The payload holds 0x10 bytes next to 0x01, 0x10 and 0x03; the node's hex log only
            // matches if the framing around them was undone exactly.
            device.send(new MessagePacket(112, new byte[] { 0x10, 0x01, 0x10, 0x10, 0x03 }));
            node.waitForOutput("rx packet type=112 len=5 hex=1001101003", 5000);
            // the stand-in echoes type 112
            MessagePacket echo = all.next(112);
            assertArrayEquals(new byte[] { 0x10, 0x01, 0x10, 0x10, 0x03 }, echo.getContent());
            // Makes the node send type 16 with content 0x10 0xaa, testing the receiving direction.
            node.command("packet 16 10aa");
            assertArrayEquals(new byte[] { 0x10, (byte) 0xaa }, all.next(16).getContent());
        }
        finally
        {
            device.deregisterListener(all);
        }
    }

    @Test
    public void typedListenersGetOnlyTheirTypeAndPlainModeGoesToAll() throws Exception
    {
        Recorder all = new Recorder(), t111 = new Recorder(), t112 = new Recorder();
        device.registerListener(all);
        device.registerListener(t111, 111);
        device.registerListener(t112, 112);
        try
        {
            node.command("packet 112 aa");
            node.command("packet 111 bb");
            assertArrayEquals(new byte[] { (byte) 0xaa }, t112.next(112).getContent());
            // Typed recorders get only their type; the untyped one gets both, in the order they
            // were sent.
            assertEquals(111, t111.packets.poll(5, TimeUnit.SECONDS).getType());
            assertEquals(112, all.packets.poll(5, TimeUnit.SECONDS).getType());
            assertEquals(111, all.packets.poll(5, TimeUnit.SECONDS).getType());
            // Nothing beyond its own packet reached either typed listener.
            assertTrue(t112.packets.isEmpty() && t111.packets.isEmpty());

            // In plain mode text may arrive in several pieces, so the loop joins them until
            // "hello\n" shows up.
            Settings.instance().putInt(SettingsKey.message_mode, MessageMode.PLAIN.ordinal());
            node.command("text hello");
            StringBuilder text = new StringBuilder();
            while (!text.toString().contains("hello\n"))
                text.append(new String(all.texts.poll(5, TimeUnit.SECONDS).getContent(), "US-ASCII"));
            node.command("packet 112 cc");
            // The node confirms sending; the 300 ms pause gives the device time to deliver, after
            // which a typed listener must have neither a packet nor text.
            node.waitForOutput("tx packet type=112 len=1 hex=cc", 5000);
            Thread.sleep(300);
            assertNull(t112.packets.poll());
            assertTrue(t112.texts.isEmpty());
        }
        finally
        {
            // Restores packet mode so the shared device is back in its usual mode for later tests.
            Settings.instance().putInt(SettingsKey.message_mode, MessageMode.PACKETS.ordinal());
            device.deregisterListener(all);
            device.deregisterListener(t111);
            device.deregisterListener(t112);
        }
    }
}
