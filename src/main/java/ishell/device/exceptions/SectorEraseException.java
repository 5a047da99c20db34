/*
 * Unchecked exception that records the Sectors.SectorIndex involved, returned unchanged by
 * getSectorIndex for the handler.
 */
package ishell.device.exceptions;

import ishell.device.jennic.Sectors;

public class SectorEraseException extends RuntimeException
{
    protected Sectors.SectorIndex index;

    public SectorEraseException(Sectors.SectorIndex index)
    {
        this.index = index;
    }

    public Sectors.SectorIndex getSectorIndex()
    {
        return index;
    }
}
