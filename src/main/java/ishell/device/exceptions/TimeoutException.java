/*
 * Unchecked exception with no message or data, so it passes up without throws clauses.
 */
package ishell.device.exceptions;

public class TimeoutException extends RuntimeException
{
    public TimeoutException()
    {
    }
}
