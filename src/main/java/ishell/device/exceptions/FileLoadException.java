package ishell.device.exceptions;

/**
 * An exception thrown when a file cannot be loaded.
 */
@SuppressWarnings("serial")
public class FileLoadException extends RuntimeException
{
    /**
     * Construct the exception.
     */
    public FileLoadException()
    {
    }
}
