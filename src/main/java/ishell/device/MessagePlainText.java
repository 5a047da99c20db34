package ishell.device;

/**
 * Bytes read from the node while the device is in plain text mode.
 */
public class MessagePlainText
{
    private byte[] content;

    public MessagePlainText(byte[] content)
    {
        this.content = content;
    }

    public byte[] getContent()
    {
        return content;
    }
}
