package ishell.device;

/**
 * A packet of the node's application protocol: a type byte and its payload.
 */
public class MessagePacket
{
    private int type;
    private byte[] content;

    public MessagePacket(int type, byte[] content)
    {
        this.type = type;
        this.content = content;
    }

    public int getType()
    {
        return type;
    }

    public byte[] getContent()
    {
        return content;
    }
}
