/*
 * Checked exception with no message, cause or data, so callers must catch or declare it.
 */
package ishell.device.exceptions;

public class ChipReadFailedException extends Exception 
{
    public ChipReadFailedException() {}
}
