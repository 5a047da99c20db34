/*
 * Unchecked exception that carries the rejected address bytes back to the handler.
 */
package ishell.device.exceptions;

public class InvalidMacAddressException extends RuntimeException
{
    protected byte[] address;
    public InvalidMacAddressException(byte[] address)
    {
        // Keeps the caller's array itself, so later changes to it show through getMacAddress.
        this.address = address;
    }

    public byte[] getMacAddress()
    {
        return address;
    }
}
