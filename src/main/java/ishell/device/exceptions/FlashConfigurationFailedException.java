/*
 * Checked exception carrying no message or data; callers must catch or declare it.
 */
package ishell.device.exceptions;

public class FlashConfigurationFailedException extends Exception
{
    public FlashConfigurationFailedException() {}
}
