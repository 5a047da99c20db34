/*
 * Unchecked exception with no message or data, so it can propagate without throws clauses.
 */
package ishell.device.exceptions;

public class FlashEraseFailedException extends RuntimeException
{
    public FlashEraseFailedException()
    {
    }
}
