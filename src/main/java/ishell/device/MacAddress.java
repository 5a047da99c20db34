/*
 * Holds an 8-byte address, built from a checked array or from a long split most significant byte
 * first. It hands out a copy of the bytes, the low 16 bits, or 0x-prefixed lowercase hex.
 */
package ishell.device;

import ishell.device.exceptions.InvalidMacAddressException;

/**
 * An 8-byte node MAC address, most significant byte first.
 */
public class MacAddress
{
    private byte[] mac = new byte[8];

    public MacAddress(byte[] mac)
    {
        if (mac == null || mac.length != 8)
            throw new InvalidMacAddressException(mac);
        System.arraycopy(mac, 0, this.mac, 0, 8);
    }

    public MacAddress(long mac)
    {
        // Example: 0x0102030405060708L gives bytes 01 through 08, since i = 0 shifts right by 56.
        for (int i = 0; i < 8; i++)
            this.mac[i] = (byte) (mac >>> (8 * (7 - i)));
    }

    public byte[] getMacBytes()
    {
        return mac.clone();
    }

    public int getMacLowest16()
    {
        // Bytes 6 and 7 read big-endian, so 0x12, 0x34 gives 0x1234; the masks keep negative bytes
        // from sign-extending.
        return ((mac[6] & 0xff) << 8) | (mac[7] & 0xff);
    }

    @Override
    public String toString()
    {
        StringBuilder s = new StringBuilder("0x");
        for (byte b : mac)
            s.append(String.format("%02x", b & 0xff));
        return s.toString();
    }
}
