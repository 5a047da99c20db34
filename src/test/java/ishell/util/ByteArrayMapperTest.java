/*
 * Checks ByteArrayMapper's wire layout: a nested mapper holding the type byte, then a Uint16 and a
 * Bool, packed in addMapping order. The Uint16 is big-endian and the Bool is written as 0 or 1.
 * Unknown names and arrays too short for a field throw.
 */
package ishell.util;

import static org.junit.Assert.*;

import ishell.util.ByteArrayMapper.Type;

import org.junit.Test;

public class ByteArrayMapperTest {

	private ByteArrayMapper message() {
		ByteArrayMapper type = new ByteArrayMapper();
		type.addMapping(Type.Uint8, "type");
		ByteArrayMapper m = new ByteArrayMapper();
		// The nested mapper's "type" field becomes addressable by name on m and takes the first
		// byte.
		m.addMapping(type);
		m.addMapping(Type.Uint16, "partner");
		m.addMapping(Type.Bool, "lock_state");
		m.setup();
		return m;
	}

	@Test
	public void fieldsInWireOrderWithBigEndianUint16() throws Exception {
		ByteArrayMapper m = message();
		m.set("type", 3);
		m.set("partner", 0x1234);
		// Any nonzero value is stored as 1.
		m.set("lock_state", 5);
		assertArrayEquals(new byte[] { 3, 0x12, 0x34, 1 }, m.getArray());

		// A 5-byte array: 0xF0 reads as 240, unsigned; 0xAB, 0xCD read as 0xABCD; the trailing 9
		// is ignored.
		m.setArray(new byte[] { (byte) 0xF0, (byte) 0xAB, (byte) 0xCD, 0, 9 });
		assertEquals(0xF0, m.get("type"));
		assertEquals(0xABCD, m.get("partner"));
		assertEquals(0, m.get("lock_state"));
	}

	@Test
	public void unknownFieldAndShortArrayThrow() {
		ByteArrayMapper m = message();
		try {
			m.get("nope");
			fail();
		} catch (Exception e) {
		}
		try {
			m.set("nope", 1);
			fail();
		} catch (Exception e) {
		}
		// Two bytes end inside partner, which needs bytes 1 and 2.
		m.setArray(new byte[] { 1, 2 });
		try {
			m.get("partner");
			fail();
		} catch (Exception e) {
		}
	}
}
