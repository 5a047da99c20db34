/*
 * Lists chip variants and maps each one to flash header offsets and lengths, using -1 for a type
 * with no mapping, such as Unknown.
 */
package ishell.device.jennic;

public enum ChipType
{
    JN5121,
    JN513X,
    JN513XR1,
    Unknown;

    public static int getHeaderStart(ChipType type)
    {
        int headerStart = -1;
        // old-style flash header starts at flash offset 0x24, new style at 0x30
        if (type == JN5121 | type == JN513X)
            headerStart = 0x24;
        else if (type == JN513XR1)
            headerStart = 0x30;
        return headerStart;
    }

    public static int getHeaderLength(ChipType type)
    {
        int headerLength = -1;
        // Every named variant gets 32 bytes, so only Unknown or null reaches -1.
        if (type == JN5121 | type == JN513X)
            headerLength = 32;
        else if (type == JN513XR1)
            headerLength = 32;
        return headerLength;
    }

    public static int getMacInFlashStart(ChipType type)
    {
        // Gives the same offsets as getHeaderStart, for example JN513XR1 yields 0x30, but a null
        // type throws NullPointerException here instead of yielding -1.
        switch (type)
        {
            case JN5121:
            case JN513X:
                return 0x24;
            case JN513XR1:
                return 0x30;
            default:
                return -1;
        }
    }
}
