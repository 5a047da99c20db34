package ishell.device.exceptions;

/**
 * Checked, so callers must catch or declare it.
 */
public class RamReadFailedException extends Exception
{
    public RamReadFailedException()
    {
    }
}
