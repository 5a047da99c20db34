/*
 * Constants for packet type codes. Plugin.sendPacket rejects types above 0xFF, and every value
 * here fits within that range.
 */
package ishell.plugins;

/**
 * Packet types for iSense protocol.
 */
public class PacketTypes {
	
    public static final int CODE = 0;
    public static final int RESET = 1;
    public static final int SERAERIAL = 2;
    public static final int TIMERESPONSE = 3;
    public static final int LOG = 104;
    public static final int PLOT = 105;
    public static final int FLASH_DUMP = 106;
    public static final int PLOTX = 107;
    public static final int JPEG = 108;
    public static final int TIMEREQUEST = 109;

}
