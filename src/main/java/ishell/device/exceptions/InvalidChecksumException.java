/*
 * Unchecked exception with no message or data; it passes up without throws declarations.
 */
package ishell.device.exceptions;

public class InvalidChecksumException extends RuntimeException
{
    public InvalidChecksumException()
    {
    }
}
