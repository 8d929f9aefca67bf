/*
 * Reads and writes fixed-width primitives, floats and raw string bytes at a caller-chosen offset
 * in a byte array, most significant byte first. Each print method has a get method that reads back
 * from the same offset. Each fixed-width method checks that the whole value fits before touching
 * the array and throws IllegalArgumentException otherwise. Float and double travel through the int
 * and long paths as raw bit patterns. Strings carry no length, so the reader must pass the byte
 * count.
 */
package net.quanotix.fadosh;

/**
 * ネットワークバイトオーダーに変換して値をバイト配列の指定位置へ埋め込む。
 * 取得も同じ位置指定で行う。
 */
public class ByteBigArrayUtil {

	//
	// ネットワークバイトオーダー
	//
	public static void printShort(byte[] a, int beforeByteLength, short number)
			throws IllegalArgumentException {
		final int B_LENGTH = 2;
		// Bounds rule shared by every fixed-width method: offset ≥ 0 and offset + width ≤
		// a.length. For a 6-byte array an int fits at offset 2 (6 - 4 = 2 is not < 2), but offset
		// 3 is rejected.
		if (a == null || a.length < B_LENGTH || beforeByteLength < 0
				|| a.length - B_LENGTH < beforeByteLength) {
			throw new IllegalArgumentException("Bat Param");
		}
		// Byte i takes the value shifted down by (1 - i) * 8, so i = 0 gets the high byte: 0x1234
		// is written as 0x12, 0x34. byteValue keeps only the low 8 bits.
		for (int i = 0; i < B_LENGTH; i++) {
			a[beforeByteLength + i] = Integer.valueOf(number
					>> (B_LENGTH - 1 - i) * Byte.SIZE).byteValue();
		}
	}

	public static short getShort(byte[] a, int beforeByteLength)
			throws IllegalArgumentException {
		final int B_LENGTH = 2;
		if (a == null || a.length < B_LENGTH || beforeByteLength < 0
				|| a.length - B_LENGTH < beforeByteLength) {
			throw new IllegalArgumentException("Bat Param");
		}

		short number = 0;
		for (int i = 0; i < B_LENGTH; i++) {
			// 負の数ビットが立っているので変換
			Short s = Integer.valueOf(a[beforeByteLength + i] & 0xff)
					.shortValue();
			// Masking with 0xff undoes sign extension before the shift. Bytes 0xFF, 0xFE give 255
			// << 8 | 254 = 0xFFFE, which the compound assignment narrows to short -2.
			number |= s << (B_LENGTH - 1 - i) * Byte.SIZE;
		}
		return number;
	}

	public static void printCharacter(byte[] a, int beforeByteLength,
			char number) throws IllegalArgumentException {
		final int B_LENGTH = 2;
		if (a == null || a.length < B_LENGTH || beforeByteLength < 0
				|| a.length - B_LENGTH < beforeByteLength) {
			throw new IllegalArgumentException("Bat Param");
		}
		for (int i = 0; i < B_LENGTH; i++) {
			// Same layout as printShort; char 'A' (0x0041) is written as 0x00, 0x41.
			a[beforeByteLength + i] = Integer.valueOf(number
					>> (B_LENGTH - 1 - i) * Byte.SIZE).byteValue();
		}
	}

	public static char getCharacter(byte[] a, int beforeByteLength)
			throws IllegalArgumentException {
		final int B_LENGTH = 2;
		if (a == null || a.length < B_LENGTH || beforeByteLength < 0
				|| a.length - B_LENGTH < beforeByteLength) {
			throw new IllegalArgumentException("Bat Param");
		}

		char number = 0;
		for (int i = 0; i < B_LENGTH; i++) {
			Short s = Integer.valueOf(a[beforeByteLength + i] & 0xff)
					.shortValue();
			// The value is assembled as an int and narrowed to char by |=, so bytes 0xFF, 0xFE
			// read back as char 0xFFFE (65534), not a negative number.
			number |= s << (B_LENGTH - 1 - i) * Byte.SIZE;
		}
		return number;
	}

	public static void printInteger(byte[] a, int beforeByteLength, int number)
			throws IllegalArgumentException {

		final int B_LENGTH = 4;
		if (a == null || a.length < B_LENGTH || beforeByteLength < 0
				|| a.length - B_LENGTH < beforeByteLength) {
			throw new IllegalArgumentException("Bat Param");
		}

		// Shifts of 24, 16, 8 and 0: 0x01020304 becomes bytes 01 02 03 04 starting at the offset.
		for (int i = 0; i < B_LENGTH; i++) {
			a[beforeByteLength + i] = Integer.valueOf(number
					>> (B_LENGTH - 1 - i) * Byte.SIZE).byteValue();
		}
	}

	public static int getInteger(byte[] a, int beforeByteLength)
			throws IllegalArgumentException {
		final int B_LENGTH = 4;
		if (a == null || a.length < B_LENGTH || beforeByteLength < 0
				|| a.length - B_LENGTH < beforeByteLength) {
			throw new IllegalArgumentException("Bat Param");
		}

		int number = 0;
		for (int i = 0; i < B_LENGTH; i++) {
			Integer s = Integer.valueOf(a[beforeByteLength + i] & 0xff);
			// Without & 0xff, a byte such as 0x80 would sign-extend to 0xFFFFFF80 and overwrite
			// the higher bytes already assembled.
			number |= s << (B_LENGTH - 1 - i) * Byte.SIZE;
		}
		return number;
	}

	public static void printLong(byte[] a, int beforeByteLength, long number)
			throws IllegalArgumentException {

		final int B_LENGTH = 8;
		if (a == null || a.length < B_LENGTH || beforeByteLength < 0
				|| a.length - B_LENGTH < beforeByteLength) {
			throw new IllegalArgumentException("Bat Param");
		}

		for (int i = 0; i < B_LENGTH; i++) {
			// Shifts run from 56 down to 0 in steps of 8, so the high byte lands at the offset.
			a[beforeByteLength + i] = Long.valueOf(number
					>> (B_LENGTH - 1 - i) * Byte.SIZE).byteValue();
		}
	}

	public static long getLong(byte[] a, int beforeByteLength)
			throws IllegalArgumentException {
		final int B_LENGTH = 8;
		if (a == null || a.length < B_LENGTH || beforeByteLength < 0
				|| a.length - B_LENGTH < beforeByteLength) {
			throw new IllegalArgumentException("Bat Param");
		}

		long number = 0;
		for (int i = 0; i < B_LENGTH; i++) {
			// The byte is widened to long before shifting. An int shifted by 56 or 48 would use
			// only the low five bits of the distance and land in the wrong place.
			Long s = Integer.valueOf(a[beforeByteLength + i] & 0xff)
					.longValue();
			number |= s << (B_LENGTH - 1 - i) * Byte.SIZE;
		}
		return number;
	}

	//
	// Floating point
	//

	public static void printFloat(byte[] a, int beforeByteLength,
			float floatNumber) throws IllegalArgumentException {
		// Stores the float's IEEE 754 bit pattern as a 4-byte int, so getFloat at the same offset
		// returns the same value. floatToIntBits collapses every NaN to one canonical pattern.
		int intbits = Float.floatToIntBits(floatNumber);
		printInteger(a, beforeByteLength, intbits);
	}

	public static float getFloat(byte[] a, int beforeByteLength) throws IllegalArgumentException {
		int i = getInteger(a, beforeByteLength);
		return Float.intBitsToFloat(i);
	}

	public static void printDouble(byte[] a, int beforeByteLength,
			double doubleNumber) throws IllegalArgumentException {
		// Same scheme as printFloat with 8 bytes; doubleToLongBits also canonicalizes NaN.
		long longbits = Double.doubleToLongBits(doubleNumber);
		printLong(a, beforeByteLength, longbits);
	}

	public static double getDouble(byte[] a, int beforeByteLength) throws IllegalArgumentException {
		long l = getLong(a, beforeByteLength);
		return Double.longBitsToDouble(l);
	}

	//
	// String
	//

	public static void printString(byte[] a, int beforeByteLength, String str) {
		if ( str == null) throw new IllegalArgumentException("Bat Param");

		// getBytes uses the platform default charset, so the byte count can exceed str.length()
		// for non-ASCII text, and the reader must decode with the same charset. Only the bytes are
		// copied; nothing marks the string's length or end.
		byte[] value = str.getBytes();
		if (a == null || a.length < value.length || beforeByteLength < 0
				|| a.length - value.length < beforeByteLength) {
			throw new IllegalArgumentException("Bat Param");
		}

		System.arraycopy(value, 0, a, beforeByteLength, value.length );
	}

	/**
	 * Copies exactly getStringByteLength bytes from the offset and decodes them with the default
	 * charset. Callers must already know how many bytes printString wrote.
	 */
	public static String getString(byte[] a, int beforeByteLength, int getStringByteLength) {
		if (getStringByteLength<0) throw new IllegalArgumentException("Bat Param");
		byte[] value = new byte[getStringByteLength];

		if (a == null || a.length < value.length || beforeByteLength < 0
				|| a.length - value.length < beforeByteLength) {
			throw new IllegalArgumentException("Bat Param");
		}
		System.arraycopy(a , beforeByteLength ,value, 0, value.length );
		return new String(value);
	}

}
