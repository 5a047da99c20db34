/*
 * Unchecked exception without message or fields; methods need not declare it.
 */
package ishell.device.exceptions;

public class FlashProgramFailedException extends RuntimeException
{
    public FlashProgramFailedException()
    {
    }
}
