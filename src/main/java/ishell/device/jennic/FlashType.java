package ishell.device.jennic;

/**
 * This enumeration gives the supported flash types.
 */
public enum FlashType
{
    STM25P10A,
    SST25VF010A,
    Atmel25F512,
    Unknown;

    /**
     * Get the flash type identifier as used by the Jennic program.
     * @return The Jennic identifier for this flash type
     */
    public byte getJennicId()
    {
        switch(this)
        {
        case STM25P10A:
            return 0;
        case SST25VF010A:
            return 1;
        case Atmel25F512:
            return 2;
        }

        // Unknown reaches here and gets 126, outside the 0 to 2 used by the other types.
        return 126;
    }
}
