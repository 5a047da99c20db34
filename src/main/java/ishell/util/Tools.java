package ishell.util;

public class Tools {

	/** E.g. "0x0a". */
	public static String toHexString(byte b) {
		return String.format("0x%02x", b & 0xFF);
	}

	/** E.g. "0x5555"; at least four digits. */
	public static String toHexString(int i) {
		return String.format("0x%04x", i);
	}
}
