/*
 * Checked exception with no message or data, forcing callers to handle or declare it.
 */
package ishell.device.exceptions;

public class FlashTypeReadFailedException extends Exception
{
    public FlashTypeReadFailedException()
    {
    }
}
