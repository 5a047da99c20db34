/*
 * Owns one serial connection to the node, reopened whenever the port or baud rate settings change.
 * A daemon reader thread per opened port either passes raw chunks to every listener as plain text
 * or decodes DLE-framed packets and dispatches them by type. While a bootloader operation runs,
 * the reader instead queues each byte for the Bootloader's Link. Operations claim a single slot
 * through acquire; perform then optionally reboots the node, switches to the bootloader rate, runs
 * the job, restores the configured rate, frees the slot and reports done or cancelled.
 * Cancellation is a flag checked before each bootloader read and write.
 */
package ishell.device;

import ishell.device.jennic.Bootloader;
import ishell.device.jennic.ChipType;
import ishell.device.jennic.FlashType;
import ishell.device.jennic.JennicBinFile;
import ishell.device.jennic.Sectors;
import ishell.device.exceptions.ChipReadFailedException;
import ishell.device.exceptions.FileLoadException;
import ishell.device.exceptions.FlashTypeReadFailedException;
import ishell.util.Logging;
import ishell.util.Settings;
import ishell.util.Settings.SettingsKey;
import ishell.util.SettingsListener;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.apache.log4j.Category;

import com.fazecast.jSerialComm.SerialPort;

/**
 * The one connection to the iSense node on the serial port named by the serial_port setting at
 * baud_rate. A reader thread turns the bytes read into packets (or plain text, following
 * message_mode) for the listeners; bootloader operations run one at a time on a worker thread.
 */
public class iSenseDevice implements SettingsListener
{
    private static Category log = Logging.get(iSenseDevice.class);

    /**
     * Framing bytes of the packet protocol; a DLE in the type or payload is doubled by send and
     * collapsed by decode.
     */
    private static final int DLE = 0x10, STX = 0x02, ETX = 0x03;
    /**
     * Packet type of the reboot request; its one payload byte is 0 in triggerReboot and 1 before a
     * bootloader operation.
     */
    private static final int RESET = 1;
    /** How long the node may take to reboot into the bootloader. */
    private static final long REBOOT_WAIT = 300;

    /**
     * Created lazily by getISenseDevice, whose constructor opens the port, so the first call does
     * serial I/O.
     */
    private static iSenseDevice instance = null;

    /** A bootloader operation's work; it returns the operation's result. */
    public interface Job
    {
        /**
         * Called with a bootloader whose port is already at Bootloader.BAUD_RATE; progress takes
         * 0..1, the returned object goes to operationDone, and a thrown exception becomes that
         * result instead.
         */
        Object run(Bootloader bootloader, Consumer<Float> progress) throws Exception;
    }

    /** Thrown inside an operation once it is cancelled. */
    private static class CanceledException extends RuntimeException
    {
    }

    /**
     * volatile because each reader thread compares it with its own port on every loop; replacing
     * or nulling it ends the old reader.
     */
    private volatile SerialPort port = null;
    private String portName = null;
    /**
     * The configured rate, restored after each bootloader operation and compared with the setting
     * in settingsChanged.
     */
    private int baudRate = 0;
    /**
     * volatile since settingChanged writes it on whatever thread calls it while the reader checks
     * it for each chunk.
     */
    private volatile MessageMode mode = MessageMode.PACKETS;

    /**
     * Copy-on-write so the reader can iterate while other threads register or deregister.
     */
    private List<iSenseDeviceListener> allListeners = new CopyOnWriteArrayList<iSenseDeviceListener>();
    /**
     * The map is guarded by synchronizing on it; its lists are copy-on-write.
     */
    private Map<Integer, List<iSenseDeviceListener>> typeListeners = new HashMap<Integer, List<iSenseDeviceListener>>();

    // packet decoder state
    private boolean inFrame = false, afterDle = false;
    /**
     * Holds the unescaped type byte and payload read since the last DLE STX.
     */
    private ByteArrayOutputStream frame = new ByteArrayOutputStream();

    // bootloader operation state
    private Operation operation = null;
    /**
     * Set by cancelOperation and checked by the Link on every bootloader read and write; volatile
     * so the worker thread sees it.
     */
    private volatile boolean canceled = false;
    /**
     * While true the reader queues raw bytes into bootloaderBytes instead of decoding or
     * dispatching them.
     */
    private volatile boolean bootloaderMode = false;
    /**
     * Unbounded hand-off from the reader thread to the Link's read, which polls it with the
     * bootloader's timeout.
     */
    private BlockingQueue<Integer> bootloaderBytes = new LinkedBlockingQueue<Integer>();

    /**
     * synchronized so concurrent first calls build only one instance.
     */
    public static synchronized iSenseDevice getISenseDevice()
    {
        if (instance == null)
            instance = new iSenseDevice();
        return instance;
    }

    private iSenseDevice()
    {
        Settings settings = Settings.instance();
        try
        {
            // The setting holds the enum ordinal, e.g. 1 selects PLAIN; an out-of-range ordinal or
            // any failure of getInt is caught and leaves PACKETS.
            mode = MessageMode.values()[settings.getInt(SettingsKey.message_mode)];
        }
        catch (Exception e)
        {
            log.warn("Bad message_mode setting, using packets: " + e);
        }
        // Registered before open so later port or rate changes reopen the port.
        settings.addSettingsListener(this);
        open();
    }

    /**
     * (Re)opens the port named by the settings; a port that can't be opened is logged.
     */
    private synchronized void open()
    {
        // Closing first nulls port, which makes the reader of the old port leave its loop.
        close();
        Settings settings = Settings.instance();
        portName = settings.get(SettingsKey.serial_port);
        try
        {
            // A missing or unparsable setting throws here and falls back to 115200.
            baudRate = settings.getInt(SettingsKey.baud_rate);
        }
        catch (Exception e)
        {
            log.warn("Bad baud_rate setting, using 115200: " + e);
            baudRate = 115200;
        }
        try
        {
            SerialPort p = SerialPort.getCommPort(portName);
            p.setComPortParameters(baudRate, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
            // Semi-blocking with 100 ms: readBytes returns once any byte arrives or after 100 ms,
            // so the reader rechecks port often.
            p.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 100, 0);
            // On failure port stays null, so isOpen is false and send throws until a later setting
            // change reopens.
            if (!p.openPort())
            {
                log.warn("Unable to open serial port " + portName);
                return;
            }
            port = p;
            log.info("Opened serial port " + portName + " at " + baudRate + " baud");
            // Each reader keeps its own p, so after a reopen the old reader sees port != p and
            // stops.
            Thread reader = new Thread(() -> read(p), "iSenseDevice reader " + portName);
            reader.setDaemon(true);
            reader.start();
        }
        catch (Exception e)
        {
            log.warn("Unable to open serial port " + portName + ": " + e);
        }
    }

    /**
     * Closes the port, if one is open.
     */
    public synchronized void close()
    {
        if (port != null)
        {
            port.closePort();
            port = null;
        }
    }

    public boolean isOpen()
    {
        return port != null;
    }

    private void read(SerialPort p)
    {
        byte[] buffer = new byte[1024];
        while (port == p)
        {
            int n = p.readBytes(buffer, buffer.length);
            // A negative count is a read error; the loop waits 100 ms and retries rather than
            // ending.
            if (n < 0)
            {
                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException e)
                {
                    return;
                }
                continue;
            }
            // Checked again because the read may have waited while the port was replaced, and its
            // bytes must not reach listeners.
            if (port != p)
                return;
            // Masking queues each byte as 0..255, the form the Link's read returns.
            for (int i = 0; i < n && bootloaderMode; i++)
                bootloaderBytes.add(buffer[i] & 0xff);
            // During an operation nothing is decoded, so bootloader replies never reach the
            // listeners.
            if (n == 0 || bootloaderMode)
                continue;
            if (mode == MessageMode.PLAIN)
            {
                // Copied because buffer is overwritten by the next read.
                byte[] text = new byte[n];
                System.arraycopy(buffer, 0, text, 0, n);
                MessagePlainText message = new MessagePlainText(text);
                for (iSenseDeviceListener l : allListeners)
                {
                    try
                    {
                        l.receivePlainText(message);
                    }
                    catch (Exception e)
                    {
                        log.warn("Listener " + l + " failed: " + e, e);
                    }
                }
            }
            else
            {
                // Decoded one byte at a time with state in fields, so a packet may span several
                // reads.
                for (int i = 0; i < n; i++)
                    decode(buffer[i] & 0xff);
            }
        }
    }

    /**
     * One byte of the packet protocol: DLE STX type payload DLE ETX, a 0x10 inside sent twice.
     */
    private void decode(int b)
    {
        // Example: 10 02 05 10 10 07 10 03 yields type 0x05 with payload 10 07, because the
        // doubled DLE falls through and writes one 0x10.
        if (!afterDle && b == DLE)
        {
            afterDle = true;
            return;
        }
        if (afterDle)
        {
            afterDle = false;
            if (b == STX)
            {
                inFrame = true;
                frame.reset();
                return;
            }
            // ETX outside a frame is ignored, and DLE STX inside a frame restarts it, dropping the
            // partial one.
            if (b == ETX && inFrame)
            {
                inFrame = false;
                byte[] data = frame.toByteArray();
                // An empty frame, DLE STX DLE ETX, has no type byte and is dropped.
                if (data.length > 0)
                {
                    byte[] content = new byte[data.length - 1];
                    System.arraycopy(data, 1, content, 0, content.length);
                    dispatch(new MessagePacket(data[0] & 0xff, content));
                }
                return;
            }
            // DLE followed by anything other than STX, ETX or DLE abandons the current frame.
            if (b != DLE)
            {
                inFrame = false;
                return;
            }
        }
        if (inFrame)
            frame.write(b);
    }

    private void dispatch(MessagePacket packet)
    {
        // The set calls a listener registered both for everything and for this type only once,
        // all-listeners first in registration order.
        Set<iSenseDeviceListener> targets = new LinkedHashSet<iSenseDeviceListener>(allListeners);
        synchronized (typeListeners)
        {
            List<iSenseDeviceListener> typed = typeListeners.get(packet.getType());
            if (typed != null)
                targets.addAll(typed);
        }
        for (iSenseDeviceListener l : targets)
        {
            // A throwing listener is logged and the remaining ones still receive the packet.
            try
            {
                l.receivePacket(packet);
            }
            catch (Exception e)
            {
                log.warn("Listener " + l + " failed: " + e, e);
            }
        }
    }

    /**
     * Every packet, plain text and operation event goes to the listener.
     */
    public void registerListener(iSenseDeviceListener listener)
    {
        // Registering the same listener twice has no effect.
        if (!allListeners.contains(listener))
            allListeners.add(listener);
    }

    /**
     * Packets of the type and every operation event go to the listener.
     */
    public void registerListener(iSenseDeviceListener listener, int type)
    {
        synchronized (typeListeners)
        {
            List<iSenseDeviceListener> list = typeListeners.get(type);
            if (list == null)
            {
                // Copy-on-write so dispatch can copy the list while another thread changes it.
                list = new CopyOnWriteArrayList<iSenseDeviceListener>();
                typeListeners.put(type, list);
            }
            if (!list.contains(listener))
                list.add(listener);
        }
    }

    /**
     * Removes the listener from the all list and from every type's list; emptied type lists stay
     * in the map.
     */
    public void deregisterListener(iSenseDeviceListener listener)
    {
        allListeners.remove(listener);
        synchronized (typeListeners)
        {
            for (List<iSenseDeviceListener> list : typeListeners.values())
                list.remove(listener);
        }
    }

    private Set<iSenseDeviceListener> operationListeners()
    {
        // Operation events go to every listener, typed ones included, each once.
        Set<iSenseDeviceListener> targets = new LinkedHashSet<iSenseDeviceListener>(allListeners);
        synchronized (typeListeners)
        {
            for (List<iSenseDeviceListener> list : typeListeners.values())
                targets.addAll(list);
        }
        return targets;
    }

    /**
     * Sends the packet framed; throws when no port is open or the write fails.
     */
    public void send(MessagePacket packet)
    {
        // Example: type 0x10 with payload {0x01} goes out as 10 02 10 10 01 10 03, since the type
        // byte is escaped like the payload.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(DLE);
        out.write(STX);
        byte[] content = packet.getContent();
        // i = -1 selects the type byte, so type and payload share one escape loop.
        for (int i = -1; i < content.length; i++)
        {
            int b = i < 0 ? packet.getType() & 0xff : content[i] & 0xff;
            out.write(b);
            if (b == DLE)
                out.write(DLE);
        }
        out.write(DLE);
        out.write(ETX);
        write(out.toByteArray());
    }

    private void write(byte[] data)
    {
        // port is read once so a concurrent close can't null it between the check and the write.
        SerialPort p = port;
        if (p == null)
            throw new IllegalStateException("Serial port " + portName + " is not open");
        // A short write counts as failure; during an operation perform turns this exception into
        // the result.
        if (p.writeBytes(data, data.length) != data.length)
            throw new IllegalStateException("Unable to write to serial port " + portName);
    }

    /**
     * Reboots the node (RESET {0}).
     */
    public void triggerReboot()
    {
        send(new MessagePacket(RESET, new byte[] { 0 }));
    }

    /**
     * @throws FileLoadException (before the node is touched) when the file can't be read
     */
    public boolean triggerProgram(final JennicBinFile program)
    {
        // Read on the caller's thread, so a failure of getData throws before any operation is
        // claimed.
        final byte[] data = program.getData();
        return start(Operation.PROGRAM, (bootloader, progress) ->
        {
            byte[] image = data;
            // Chip and flash type are read before anything is erased, so an unknown chip or flash
            // fails without changing the node.
            ChipType chip = readChip(bootloader);
            bootloader.selectFlashType(readFlash(bootloader));
            // keep the node's header (MAC and licence)
            int start = ChipType.getHeaderStart(chip);
            int length = ChipType.getHeaderLength(chip);
            byte[] header = bootloader.readFlash(start, length);
            // If start + length were 64, a 40-byte image would grow to 64 bytes with bytes 40..63
            // set to 0xff before the header is copied in.
            if (image.length < start + length)
            {
                byte[] longer = new byte[start + length];
                Arrays.fill(longer, (byte) 0xff);
                System.arraycopy(image, 0, longer, 0, image.length);
                image = longer;
            }
            System.arraycopy(header, 0, image, start, length);
            // Status register written before the whole-flash erase; a failure aborts before
            // anything is erased.
            bootloader.writeStatusRegister(0);
            bootloader.eraseFlash();
            programBlocks(bootloader, 0, image, progress, 0f, 1f);
            // Starts the new program at address 0; switching back to the configured rate is done
            // afterwards by perform.
            bootloader.run(0);
            return program;
        }, null);
    }

    public boolean triggerGetMacAddress()
    {
        return start(Operation.READ_MAC, (bootloader, progress) ->
        {
            ChipType chip = readChip(bootloader);
            progress.accept(0.5f);
            // The eight MAC bytes are read straight from the chip's MAC offset in one request.
            MacAddress mac = new MacAddress(bootloader.readFlash(ChipType.getMacInFlashStart(chip), 8));
            progress.accept(1f);
            bootloader.run(0);
            return mac;
        }, null);
    }

    public boolean triggerSetMacAddress(final MacAddress mac)
    {
        return start(Operation.WRITE_MAC, (bootloader, progress) ->
        {
            ChipType chip = readChip(bootloader);
            bootloader.selectFlashType(readFlash(bootloader));
            // The first sector is read whole (progress 0 to 0.5) because the sector erase clears
            // all of it; the MAC is patched into this copy and written back (0.5 to 1).
            byte[] sector = bootloader.readRange(0, Sectors.SECTOR_SIZE, progress, 0f, 0.5f);
            System.arraycopy(mac.getMacBytes(), 0, sector, ChipType.getMacInFlashStart(chip), 8);
            bootloader.writeStatusRegister(0);
            bootloader.eraseSector(Sectors.SectorIndex.FIRST);
            programBlocks(bootloader, 0, sector, progress, 0.5f, 0.5f);
            bootloader.run(0);
            return mac;
        }, null);
    }

    /**
     * Unknown becomes an exception so jobs stop before touching flash; readFlash below does the
     * same for the flash type.
     */
    private static ChipType readChip(Bootloader bootloader) throws ChipReadFailedException
    {
        ChipType chip = bootloader.readChipType();
        if (chip == ChipType.Unknown)
            throw new ChipReadFailedException();
        return chip;
    }

    private static FlashType readFlash(Bootloader bootloader) throws FlashTypeReadFailedException
    {
        FlashType flash = bootloader.readFlashType();
        if (flash == FlashType.Unknown)
            throw new FlashTypeReadFailedException();
        return flash;
    }

    /**
     * Example: 300 bytes with BLOCK_SIZE 128 go as 128, 128 and 44 at offsets 0, 128 and 256; with
     * from 0.5 and part 0.5 progress reports about 0.713, 0.927 and 1.0.
     */
    private static void programBlocks(Bootloader bootloader, int address, byte[] data, Consumer<Float> progress,
            float from, float part)
    {
        for (int i = 0; i < data.length; i += Bootloader.BLOCK_SIZE)
        {
            int n = Math.min(Bootloader.BLOCK_SIZE, data.length - i);
            bootloader.program(address + i, data, i, n);
            progress.accept(from + part * (i + n) / data.length);
        }
    }

    /**
     * Stops the operation if it is the one running; it ends with operationCanceled.
     */
    public synchronized void cancelOperation(Operation op)
    {
        // Only sets the flag; the job stops at its next bootloader read or write, or before
        // bootloader mode is entered.
        if (operation == op)
            canceled = true;
    }

    /**
     * Claims the single operation slot; when it is busy it returns false and no event is sent.
     * Clearing canceled keeps an earlier cancel from stopping the new operation.
     */
    private synchronized boolean acquire(Operation op)
    {
        if (operation != null)
            return false;
        operation = op;
        canceled = false;
        return true;
    }

    private synchronized void release()
    {
        operation = null;
    }

    private boolean start(final Operation op, final Job job, final iSenseDeviceListener listener)
    {
        if (!acquire(op))
            return false;
        // The worker is a daemon, so a running operation does not keep the JVM alive.
        Thread worker = new Thread(() -> perform(op, job, listener), "iSenseDevice " + op);
        worker.setDaemon(true);
        worker.start();
        return true;
    }

    /**
     * Runs the job in the bootloader in the calling thread, reporting to the listener only (or,
     * when it is null, to all listeners).
     * @return false, with no event, when another operation runs
     */
    public boolean runOperation(Operation op, Job job, iSenseDeviceListener listener)
    {
        if (!acquire(op))
            return false;
        perform(op, job, listener);
        return true;
    }

    private void perform(final Operation op, Job job, final iSenseDeviceListener listener)
    {
        Object result;
        boolean wasCanceled = false;
        // The Link checks cancellation before each exchange, so a cancel surfaces as
        // CanceledException from inside the job.
        Bootloader bootloader = new Bootloader(new Bootloader.Link()
        {
            public void write(byte[] data)
            {
                checkCanceled();
                iSenseDevice.this.write(data);
            }

            public int read(long timeoutMs)
            {
                checkCanceled();
                try
                {
                    // Waits up to the bootloader's timeout for a byte queued by the reader; null
                    // becomes -1, which Bootloader turns into a TimeoutException.
                    Integer b = bootloaderBytes.poll(timeoutMs, TimeUnit.MILLISECONDS);
                    return b == null ? -1 : b;
                }
                catch (InterruptedException e)
                {
                    // Interrupting the worker is treated like a cancel.
                    throw new CanceledException();
                }
            }
        });
        try
        {
            // Progress 0 goes out before any serial traffic.
            fireProgress(op, 0f, listener);
            if (Settings.instance().getBoolean(SettingsKey.reboot_after_flashing))
            {
                // Sent at the configured rate while still in packet mode; a send failure or
                // interrupted sleep becomes the operation's result.
                send(new MessagePacket(RESET, new byte[] { 1 }));
                Thread.sleep(REBOOT_WAIT);
            }
            // A cancel during the reboot wait stops here, before bootloader mode is entered.
            checkCanceled();
            // Drops bytes left from an earlier operation before the reader starts queuing new
            // ones.
            bootloaderBytes.clear();
            // Set before the rate change so anything read at the new rate is queued rather than
            // decoded.
            bootloaderMode = true;
            setBaudRate(Bootloader.BAUD_RATE);
            result = job.run(bootloader, (progress) -> fireProgress(op, progress, listener));
        }
        catch (CanceledException e)
        {
            wasCanceled = true;
            result = null;
            // Cleared before leaveBootloader, whose run request goes through the same Link and
            // would otherwise throw again at once.
            canceled = false;
            leaveBootloader(bootloader);
        }
        catch (Exception e)
        {
            log.warn(op + " failed: " + e, e);
            // The exception itself is the result passed to operationDone.
            result = e;
            leaveBootloader(bootloader);
        }
        // Success, failure and cancel all end here, restoring the configured rate and packet
        // decoding.
        if (bootloaderMode)
        {
            bootloaderMode = false;
            setBaudRate(baudRate);
        }
        // The slot is freed before the events are sent, so a listener may start the next operation
        // from operationDone.
        release();
        // With an explicit listener only it hears the outcome; otherwise every registered listener
        // does.
        for (iSenseDeviceListener l : listener != null ? Set.of(listener) : operationListeners())
        {
            try
            {
                if (wasCanceled)
                    l.operationCanceled(op);
                else
                    l.operationDone(op, result);
            }
            catch (Exception e)
            {
                log.warn("Listener " + l + " failed: " + e, e);
            }
        }
    }

    /**
     * Brings the node back from the bootloader after a canceled or failed operation, if it answers.
     */
    private void leaveBootloader(Bootloader bootloader)
    {
        try
        {
            // If the failure came before bootloader mode was entered, it is entered now so the run
            // request's reply can be read.
            if (!bootloaderMode)
            {
                bootloaderBytes.clear();
                bootloaderMode = true;
                setBaudRate(Bootloader.BAUD_RATE);
            }
            // Asks the node to run from address 0; any error, such as no answer, is swallowed
            // because the operation has already failed or been cancelled.
            bootloader.run(0);
        }
        catch (Exception ignored)
        {
        }
    }

    private void checkCanceled()
    {
        if (canceled)
            throw new CanceledException();
    }

    private void setBaudRate(int rate)
    {
        // Without a port the change is skipped; the next open applies baudRate from the settings.
        SerialPort p = port;
        if (p != null)
            p.setBaudRate(rate);
    }

    private void fireProgress(Operation op, float progress, iSenseDeviceListener listener)
    {
        // Runs on the thread performing the operation, once per block reported by programBlocks or
        // readRange.
        for (iSenseDeviceListener l : listener != null ? Set.of(listener) : operationListeners())
        {
            try
            {
                l.operationProgress(op, progress);
            }
            catch (Exception e)
            {
                log.warn("Listener " + l + " failed: " + e, e);
            }
        }
    }

    public void settingChanged(SettingsKey key, String value)
    {
        // A port or rate change rechecks the connection; a message mode string is parsed and
        // handed to the int form.
        if (key == SettingsKey.serial_port || key == SettingsKey.baud_rate)
            settingsChanged();
        else if (key == SettingsKey.message_mode)
        {
            try
            {
                settingChanged(key, Integer.parseInt(value.trim()));
            }
            catch (NumberFormatException e)
            {
                log.warn("Bad message_mode: " + value);
            }
        }
    }

    /**
     * baud_rate also arrives as an int; both forms go through settingsChanged, which compares
     * against the open port.
     */
    public void settingChanged(SettingsKey key, int value)
    {
        if (key == SettingsKey.baud_rate)
            settingsChanged();
        else if (key == SettingsKey.message_mode && value >= 0 && value < MessageMode.values().length)
        {
            mode = MessageMode.values()[value];
            inFrame = false;
            afterDle = false;
        }
    }

    /**
     * No boolean setting changes the connection; reboot_after_flashing is read by perform at each
     * operation.
     */
    public void settingChanged(SettingsKey key, boolean value)
    {
    }

    /**
     * Reopens the port when serial_port or baud_rate differ from the open port's.
     */
    private synchronized void settingsChanged()
    {
        Settings settings = Settings.instance();
        String name = settings.get(SettingsKey.serial_port);
        String rate = settings.get(SettingsKey.baud_rate);
        // The rate is compared as text after trimming, so "115200 " matches 115200 but "0115200"
        // reopens; a closed port is retried on every change.
        if (port == null || name == null || !name.equals(portName) || rate == null
                || !rate.trim().equals(Integer.toString(baudRate)))
            open();
    }
}
