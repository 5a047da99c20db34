/*
 * Lays out named fields one after another, each at the running byte offset. After the mappings are
 * added, setup allocates a zeroed array of the total size, or setArray adopts one; set and get
 * then find a field by name and write or read it at its offset.
 */
package ishell.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Named fields over a byte array, in wire order. Uint16 is big-endian, Bool one byte (0 or 1).
 */
public class ByteArrayMapper {

	public enum Type {
		/**
		 * These sizes set the offsets: Uint8 a, Uint16 b, Bool c give offsets 0, 1 and 3, and 4
		 * bytes in all.
		 */
		Uint8(1), Uint16(2), Bool(1);

		private final int size;

		private Type(int size) {
			this.size = size;
		}

		public int getSize() {
			return size;
		}
	}

	private static class Field {
		final Type type;
		final String name;
		final int offset;

		Field(Type type, String name, int offset) {
			this.type = type;
			this.name = name;
			this.offset = offset;
		}
	}

	private List<Field> fields = new ArrayList<Field>();

	private int size = 0;

	private byte[] array = null;

	public void addMapping(Type type, String name) {
		fields.add(new Field(type, name, size));
		size += type.getSize();
	}

	/** Appends the fields of the other mapper. */
	public void addMapping(ByteArrayMapper other) {
		// The other mapper's fields are placed after this mapper's existing fields, at new
		// offsets.
		for (Field f : other.fields)
			addMapping(f.type, f.name);
	}

	/** Creates a zeroed array that holds every field. */
	public void setup() {
		array = new byte[size];
	}

	public void set(String name, int value) throws Exception {
		Field f = field(name);
		switch (f.type) {
		case Uint16:
			// Only the low 16 bits are kept, so 0x12345 is stored as 0x23 0x45.
			array[f.offset] = (byte) (value >> 8);
			array[f.offset + 1] = (byte) value;
			break;
		case Bool:
			array[f.offset] = (byte) (value != 0 ? 1 : 0);
			break;
		default:
			// Uint8 keeps the low 8 bits, so 300 is stored as 44.
			array[f.offset] = (byte) value;
		}
	}

	public int get(String name) throws Exception {
		Field f = field(name);
		switch (f.type) {
		case Uint16:
			return ((array[f.offset] & 0xFF) << 8) | (array[f.offset + 1] & 0xFF);
		case Bool:
			return array[f.offset] != 0 ? 1 : 0;
		default:
			return array[f.offset] & 0xFF;
		}
	}

	private Field field(String name) throws Exception {
		// Linear search: if two fields share a name, the first one wins.
		for (Field f : fields) {
			if (f.name.equals(name)) {
				// Bounds are checked here, so set and get fail with a message when setup was not
				// called or setArray was given an array that is too short.
				if (array == null || array.length < f.offset + f.type.getSize())
					throw new Exception("Array too short for field " + name);
				return f;
			}
		}
		throw new Exception("Unknown field " + name);
	}

	public void setArray(byte[] array) {
		this.array = array;
	}

	public byte[] getArray() {
		return array;
	}

	public String toDebugString() {
		StringBuilder b = new StringBuilder();
		for (Field f : fields)
			b.append(f.name).append(':').append(f.type).append('@').append(f.offset).append(' ');
		return b.append("(").append(size).append(" bytes)").toString();
	}
}
