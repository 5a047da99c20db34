package ishell.device.jennic;

/**
 * The four 32 KiB sectors of the node's 128 KiB flash.
 */
public class Sectors
{
    public static final int SECTOR_SIZE = 0x8000;

    public enum SectorIndex
    {
        FIRST,
        SECOND,
        THIRD,
        FOURTH
    }

    /**
     * The first flash address of the sector, e.g. 0x8000 for SECOND.
     */
    public static int getStartAddress(SectorIndex index)
    {
        return index.ordinal() * SECTOR_SIZE;
    }
}
