package ishell.device;

/**
 * The operations the device reports progress, results and cancellation for.
 */
public enum Operation
{
    PROGRAM,
    READ_MAC,
    WRITE_MAC,
    RESET,
    READ_FLASH
}
