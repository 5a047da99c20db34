/*
 * Runs iSenseDevice's bootloader operations against one StandInNode shared by the class:
 * programming a bin file, reading and writing the MAC, reading flash, a timeout and a cancel. Each
 * test registers an Ends listener only around its trigger, and Ends turns the asynchronous
 * operationDone and operationCanceled callbacks into a queue the test reads in order. Because the
 * node and Settings are shared, each test has to leave the node out of the bootloader and restore
 * any setting it changed.
 */
package ishell.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import ishell.StandInNode;
import ishell.device.exceptions.FileLoadException;
import ishell.device.exceptions.TimeoutException;
import ishell.device.jennic.FlashReadOperation;
import ishell.device.jennic.JennicBinFile;
import ishell.util.Settings;
import ishell.util.Settings.SettingsKey;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The bootloader operations against the node stand-in.
 */
public class BootloaderOperationsTest
{
    static StandInNode node;
    static iSenseDevice device;

    /** Records how operations end ("done" with the result, or "canceled"). */
    static class Ends extends iSenseDeviceListenerAdapter
    {
        /**
         * Each entry is {operation, result} or {operation, "canceled"}, in callback order.
         */
        LinkedBlockingQueue<Object[]> ends = new LinkedBlockingQueue<Object[]>();

        public void operationDone(Operation op, Object result)
        {
            ends.add(new Object[] { op, result });
        }

        public void operationCanceled(Operation op)
        {
            ends.add(new Object[] { op, "canceled" });
        }

        Object result(Operation op) throws InterruptedException
        {
            // Waits up to 30 s; with nothing there poll returns null and end[0] throws, failing
            // the test. Comparing the operation catches an end belonging to another operation.
            Object[] end = ends.poll(30, TimeUnit.SECONDS);
            assertEquals(op, end[0]);
            return end[1];
        }
    }

    /**
     * JUnit makes a new test object per test method, so each test starts with an empty queue.
     */
    Ends ends = new Ends();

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

    /**
     * triggerGetMacAddress returns true when the operation starts; its result arrives later
     * through ends as a MacAddress.
     */
    MacAddress readMac() throws Exception
    {
        device.registerListener(ends);
        try
        {
            assertTrue(device.triggerGetMacAddress());
            return (MacAddress) ends.result(Operation.READ_MAC);
        }
        finally
        {
            device.deregisterListener(ends);
        }
    }

    @Test
    public void programKeepsTheNodesHeader() throws Exception
    {
        MacAddress mac = readMac();
        // A byte pattern that changes from offset to offset, so the flash read below can be
        // compared against a known slice.
        byte[] image = new byte[1000];
        for (int i = 0; i < image.length; i++)
            image[i] = (byte) (i * 7);
        File bin = File.createTempFile("program", ".bin");
        bin.deleteOnExit();
        Files.write(bin.toPath(), image);
        JennicBinFile program = new JennicBinFile(bin.getPath());

        device.registerListener(ends);
        try
        {
            assertTrue(device.triggerProgram(program));
            // The PROGRAM result is the very JennicBinFile instance passed in.
            assertSame(program, ends.result(Operation.PROGRAM));
        }
        finally
        {
            device.deregisterListener(ends);
        }
        // The node prints this once it runs the image; 1000 is the image length. Reading the MAC
        // afterwards checks that programming left the node's header MAC unchanged.
        node.waitForOutput("bootloader run 0x0 image=1000", 5000);
        assertEquals(mac.toString(), readMac().toString());

        // The listener is passed straight to the operation, so no registration is needed; the test
        // expects image offset 0x100 to be at flash address 0x100, 300 bytes long.
        new FlashReadOperation(0x100, 300, ends).run();
        assertArrayEquals(Arrays.copyOfRange(image, 0x100, 0x100 + 300), (byte[]) ends.result(Operation.READ_FLASH));
    }

    @Test
    public void writeMacThenReadMacGivesIt() throws Exception
    {
        // Read back, toString must give 0x plus 16 hex digits.
        MacAddress mac = new MacAddress(0x0123456789abcdefL);
        device.registerListener(ends);
        try
        {
            assertTrue(device.triggerSetMacAddress(mac));
            assertSame(mac, ends.result(Operation.WRITE_MAC));
        }
        finally
        {
            device.deregisterListener(ends);
        }
        assertEquals("0x0123456789abcdef", readMac().toString());
    }

    @Test(expected = FileLoadException.class)
    public void anUnreadableFileFailsTheTrigger()
    {
        // The FileLoadException must come from the trigger call itself, before any operation runs,
        // so no listener is registered.
        device.triggerProgram(new JennicBinFile(new File("no-such-dir", "x.bin").getPath()));
    }

    @Test
    public void aNodeOutsideTheBootloaderTimesOut() throws Exception
    {
        // without RESET {1} the node stays in its program and never answers the bootloader
        Settings.instance().putBool(SettingsKey.reboot_after_flashing, false);
        Thread.sleep(500); // the node's log line after an earlier run must not be taken for an answer
        device.registerListener(ends);
        try
        {
            assertTrue(device.triggerGetMacAddress());
            // The timeout arrives as the operation's result object, not as a thrown exception.
            assertTrue(ends.result(Operation.READ_MAC) instanceof TimeoutException);
        }
        finally
        {
            device.deregisterListener(ends);
            // Restored in finally so later tests reboot the node after flashing again.
            Settings.instance().putBool(SettingsKey.reboot_after_flashing, true);
        }
    }

    @Test
    public void aFailedReadReturnsTheNodeFromTheBootloader() throws Exception
    {
        // past the end of the 128 KiB flash
        new FlashReadOperation(0x1fff0, 0x20, ends).run();
        assertTrue(ends.result(Operation.READ_FLASH) instanceof Exception);
        new FlashReadOperation(0x30, 0x20, ends).run();
        assertEquals(0x20, ((byte[]) ends.result(Operation.READ_FLASH)).length);
    }

    @Test
    public void cancelEndsInOperationCanceledAndOneOperationRunsAtATime() throws Exception
    {
        device.registerListener(ends);
        try
        {
            assertTrue(device.triggerSetMacAddress(new MacAddress(1)));
            // While WRITE_MAC holds the device a second trigger returns false and starts nothing.
            assertFalse(device.triggerGetMacAddress());
            device.cancelOperation(Operation.WRITE_MAC);
            assertEquals("canceled", ends.result(Operation.WRITE_MAC));
        }
        finally
        {
            device.deregisterListener(ends);
        }
        // readMac succeeding shows the cancel left the node out of the bootloader.
        readMac(); // the node is back from the bootloader
    }
}
