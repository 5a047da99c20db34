package ishell.device;

/**
 * How the bytes from the node are read. The ordinal is stored in the message_mode setting.
 */
public enum MessageMode
{
    PACKETS,
    PLAIN
}
