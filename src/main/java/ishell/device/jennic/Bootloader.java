/*
 * Builds bootloader requests as frames, sends them over a Link and checks each reply's length
 * byte, checksum and type before handing back the status and data. Each public method is one
 * request, except readRange, which loops readFlash in blocks. Chip and flash ids are mapped to
 * enums, and a non-zero status or a malformed reply becomes an exception. Arguments are sent
 * little-endian, while the ids in replies are read most significant byte first.
 */
package ishell.device.jennic;

import ishell.device.exceptions.ChipReadFailedException;
import ishell.device.exceptions.FlashConfigurationFailedException;
import ishell.device.exceptions.FlashEraseFailedException;
import ishell.device.exceptions.FlashProgramFailedException;
import ishell.device.exceptions.FlashTypeReadFailedException;
import ishell.device.exceptions.InvalidChecksumException;
import ishell.device.exceptions.SectorEraseException;
import ishell.device.exceptions.TimeoutException;
import ishell.device.exceptions.UnexpectedResponseException;

import java.io.ByteArrayOutputStream;
import java.util.function.Consumer;

/**
 * The requests of the node's Jennic bootloader. A frame is length, type, data, checksum; the
 * length counts type, data and checksum, the checksum is the XOR of all bytes before it. Each
 * response has the request's type + 1 and starts with a status byte, 0 meaning OK.
 */
public class Bootloader
{
    /** The bytes to and from the node. */
    public interface Link
    {
        void write(byte[] data);

        /** @return the next byte (0..255), or -1 when none came within the timeout */
        int read(long timeoutMs);
    }

    /**
     * The rate both sides use during bootloader operations; iSenseDevice switches the port to it.
     */
    public static final int BAUD_RATE = 38400;
    public static final int BLOCK_SIZE = 128;
    /** How long the node may take to answer a request. */
    public static final long TIMEOUT = 1000;
    /** Erasing the whole flash takes seconds on a real node. */
    public static final long ERASE_TIMEOUT = 10000;

    /**
     * Request types; each is answered with a frame of type + 1.
     */
    private static final int FLASH_ERASE = 0x07, PROGRAM = 0x09, FLASH_READ = 0x0B, SECTOR_ERASE = 0x0D,
            WRITE_STATUS = 0x0F, RAM_READ = 0x1F, RUN = 0x21, READ_FLASH_ID = 0x25, SELECT_FLASH = 0x2C;
    /**
     * readChipType reads four bytes of RAM from here as the chip id.
     */
    private static final int CHIP_ID_ADDRESS = 0x10000000;

    private Link link;

    public Bootloader(Link link)
    {
        this.link = link;
    }

    public ChipType readChipType() throws ChipReadFailedException
    {
        // RAM_READ data: the address as 4 little-endian bytes, then the length as 2.
        byte[] r = request(RAM_READ, TIMEOUT, concat(le(CHIP_ID_ADDRESS, 4), le(4, 2)));
        // r[0] always exists because request rejects replies without a status byte.
        if (r[0] != 0 || r.length < 5)
            throw new ChipReadFailedException();
        // The four bytes form a big-endian id; any id not listed maps to Unknown, which
        // iSenseDevice treats as failure.
        int id = ((r[1] & 0xff) << 24) | ((r[2] & 0xff) << 16) | ((r[3] & 0xff) << 8) | (r[4] & 0xff);
        switch (id)
        {
            case 0x00000000: return ChipType.JN5121;
            case 0x10002000: return ChipType.JN513X;
            case 0x10404686: return ChipType.JN513XR1;
            default: return ChipType.Unknown;
        }
    }

    public FlashType readFlashType() throws FlashTypeReadFailedException
    {
        byte[] r = request(READ_FLASH_ID, TIMEOUT, new byte[0]);
        if (r[0] != 0 || r.length < 3)
            throw new FlashTypeReadFailedException();
        int id = ((r[1] & 0xff) << 8) | (r[2] & 0xff);
        switch (id)
        {
            case 0x2010: return FlashType.STM25P10A;
            case 0xBF49: return FlashType.SST25VF010A;
            case 0x1F60: return FlashType.Atmel25F512;
            default: return FlashType.Unknown;
        }
    }

    public void selectFlashType(FlashType type) throws FlashConfigurationFailedException
    {
        // One byte of flash id followed by four zero bytes.
        byte[] r = request(SELECT_FLASH, TIMEOUT, concat(new byte[] { type.getJennicId() }, le(0, 4)));
        if (r[0] != 0)
            throw new FlashConfigurationFailedException();
    }

    public void writeStatusRegister(int value) throws FlashConfigurationFailedException
    {
        byte[] r = request(WRITE_STATUS, TIMEOUT, new byte[] { (byte) value });
        if (r[0] != 0)
            throw new FlashConfigurationFailedException();
    }

    public void eraseFlash()
    {
        // Uses the long erase timeout, as eraseSector does.
        if (request(FLASH_ERASE, ERASE_TIMEOUT, new byte[0])[0] != 0)
            throw new FlashEraseFailedException();
    }

    public void eraseSector(Sectors.SectorIndex index)
    {
        if (request(SECTOR_ERASE, ERASE_TIMEOUT, new byte[] { (byte) index.ordinal() })[0] != 0)
            throw new SectorEraseException(index);
    }

    /** Programs up to BLOCK_SIZE bytes. */
    public void program(int address, byte[] data, int offset, int length)
    {
        // Copied so the frame holds exactly length bytes after the 4-byte address.
        byte[] block = new byte[length];
        System.arraycopy(data, offset, block, 0, length);
        if (request(PROGRAM, TIMEOUT, concat(le(address, 4), block))[0] != 0)
            throw new FlashProgramFailedException();
    }

    /** Reads up to BLOCK_SIZE bytes. */
    public byte[] readFlash(int address, int length) throws ChipReadFailedException
    {
        byte[] r = request(FLASH_READ, TIMEOUT, concat(le(address, 4), le(length, 2)));
        // The reply must be the status byte plus exactly length bytes.
        if (r[0] != 0 || r.length != length + 1)
            throw new ChipReadFailedException();
        byte[] data = new byte[length];
        System.arraycopy(r, 1, data, 0, length);
        return data;
    }

    /**
     * Reads a range of any length in BLOCK_SIZE reads; progress goes from 'from' to 'from + part'.
     */
    public byte[] readRange(int address, int length, Consumer<Float> progress, float from, float part)
            throws ChipReadFailedException
    {
        byte[] data = new byte[length];
        // Example: length 200 reads 128 bytes, then 72, reporting progress after each.
        for (int i = 0; i < length; i += BLOCK_SIZE)
        {
            int n = Math.min(BLOCK_SIZE, length - i);
            System.arraycopy(readFlash(address + i, n), 0, data, i, n);
            progress.accept(from + part * (i + n) / length);
        }
        return data;
    }

    /** Starts the program at the address; the node leaves the bootloader. */
    public void run(int address)
    {
        // Only timeouts and malformed replies throw here; the status byte is not examined.
        request(RUN, TIMEOUT, le(address, 4));
    }

    /**
     * Sends one request and returns the response's data, the status first.
     */
    private byte[] request(int type, long timeout, byte[] data)
    {
        // Example: type 0x25 with no data gives 02 25 27, the length 2, the type and the checksum
        // 02 XOR 25 = 27.
        byte[] frame = new byte[data.length + 3];
        frame[0] = (byte) (data.length + 2);
        frame[1] = (byte) type;
        System.arraycopy(data, 0, frame, 2, data.length);
        frame[frame.length - 1] = checksum(frame, frame.length - 1);
        link.write(frame);

        // The length byte counts type through checksum; fewer than 2 can't hold both.
        int length = next(timeout);
        if (length < 2)
            throw new UnexpectedResponseException(type + 1, -1);
        // Index 0 keeps the length byte so the checksum covers it, as in the request.
        byte[] response = new byte[length + 1];
        response[0] = (byte) length;
        for (int i = 1; i <= length; i++)
            response[i] = (byte) next(timeout);
        // XOR of bytes 0..length-1 must equal the last byte.
        if (checksum(response, length) != response[length])
            throw new InvalidChecksumException();
        if ((response[1] & 0xff) != type + 1)
            throw new UnexpectedResponseException(type + 1, response[1] & 0xff);
        // Type and checksum are dropped; an empty result is rejected so callers can always read
        // result[0].
        byte[] result = new byte[length - 2];
        System.arraycopy(response, 2, result, 0, result.length);
        if (result.length == 0)
            throw new UnexpectedResponseException(type + 1, response[1] & 0xff);
        return result;
    }

    private int next(long timeout)
    {
        // -1 from the Link becomes a TimeoutException, ending the request.
        int b = link.read(timeout);
        if (b < 0)
            throw new TimeoutException();
        return b;
    }

    private static byte checksum(byte[] data, int length)
    {
        byte c = 0;
        for (int i = 0; i < length; i++)
            c ^= data[i];
        return c;
    }

    private static byte[] le(int value, int bytes)
    {
        byte[] b = new byte[bytes];
        // Example: le(0x1234, 4) gives 34 12 00 00.
        for (int i = 0; i < bytes; i++)
            b[i] = (byte) (value >>> (8 * i));
        return b;
    }

    private static byte[] concat(byte[] a, byte[] b)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(a, 0, a.length);
        out.write(b, 0, b.length);
        return out.toByteArray();
    }
}
