package ishell.device.exceptions;

/**
 * Exception thrown when an unexpected response type is received from
 * a serial IO component.
 */
@SuppressWarnings("serial")
public class UnexpectedResponseException extends RuntimeException
{
    /**
     * Protected, so subclasses can read both identifiers directly as well as through the getters.
     */
    protected int expectedType;
    protected int receivedType;

    /**
     * Constructor
     * @param expected The expected response type identifier
     * @param received The actual response type identifier
     */
    public UnexpectedResponseException(int expected, int received)
    {
        this.expectedType = expected;
        this.receivedType = received;
    }

    /**
     * Values come back exactly as passed; no range is checked.
     */
    public int getExpectedType()
    {
        return expectedType;
    }

    public int getReceivedType()
    {
        return receivedType;
    }
}
