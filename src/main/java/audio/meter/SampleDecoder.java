/*
 * Decodes PCM sample bytes of each width into floats. It builds a signed integer from the bytes in
 * the given order and divides it by 2 to the power of the bit count minus one, so the most
 * negative value maps to exactly -1. The 16-bit decoders rescale that float and round it. The
 * encoders go back to little-endian bytes, clamping out-of-range input.
 */
package audio.meter;

/**
 * Converts PCM sample bytes to floats in -1..1 (decode), to 16-bit values (decodeNBit) and floats
 * back to little-endian bytes (encode). 8-bit data is unsigned unless signed is set; 32-bit and
 * 64-bit data is an integer or, with isFloat, an IEEE float or double.
 */
public class SampleDecoder {

	public static float decode8(byte b0, boolean signed) {
		// Unsigned data is offset by 128: 0x80 gives 0 and 0xFF gives 127/128.
		return (signed ? b0 : (b0 & 0xFF) - 128) / 128f;
	}

	public static float decode16(byte b0, byte b1, boolean bigEndian) {
		// Only the high byte is left unmasked so its sign extends; little-endian 0x00 0x80 gives
		// -32768, which is -1.0.
		int v = bigEndian ? (b0 << 8) | (b1 & 0xFF) : (b1 << 8) | (b0 & 0xFF);
		return v / 32768f;
	}

	public static float decode24(byte b0, byte b1, byte b2, boolean bigEndian) {
		int v = bigEndian ? (b0 << 16) | ((b1 & 0xFF) << 8) | (b2 & 0xFF) : (b2 << 16) | ((b1 & 0xFF) << 8) | (b0 & 0xFF);
		return v / 8388608f;
	}

	public static float decode32(byte b0, byte b1, byte b2, byte b3, boolean bigEndian, boolean isFloat) {
		int v = bigEndian ? (b0 << 24) | ((b1 & 0xFF) << 16) | ((b2 & 0xFF) << 8) | (b3 & 0xFF)
				: (b3 << 24) | ((b2 & 0xFF) << 16) | ((b1 & 0xFF) << 8) | (b0 & 0xFF);
		// The integer is divided as a double to keep its precision.
		return isFloat ? Float.intBitsToFloat(v) : (float) (v / 2147483648.0);
	}

	public static float decode64(byte b0, byte b1, byte b2, byte b3, byte b4, byte b5, byte b6, byte b7, boolean bigEndian, boolean isFloat) {
		// Big-endian input is reversed so the loop below always treats b[7] as the most
		// significant byte.
		byte[] b = bigEndian ? new byte[] {b7, b6, b5, b4, b3, b2, b1, b0} : new byte[] {b0, b1, b2, b3, b4, b5, b6, b7};
		long v = 0;
		for (int i = 7; i >= 0; i--) {
			v = (v << 8) | (b[i] & 0xFF);
		}
		return isFloat ? (float) Double.longBitsToDouble(v) : (float) (v / 9.223372036854775808E18);
	}

	public static short decode8Bit(byte b0, boolean signed) {
		return toShort(decode8(b0, signed));
	}

	public static short decode16Bit(byte b0, byte b1, boolean bigEndian) {
		return toShort(decode16(b0, b1, bigEndian));
	}

	public static short decode24Bit(byte b0, byte b1, byte b2, boolean bigEndian) {
		return toShort(decode24(b0, b1, b2, bigEndian));
	}

	public static short decode32Bit(byte b0, byte b1, byte b2, byte b3, boolean bigEndian, boolean isFloat) {
		return toShort(decode32(b0, b1, b2, b3, bigEndian, isFloat));
	}

	public static short decode64Bit(byte b0, byte b1, byte b2, byte b3, byte b4, byte b5, byte b6, byte b7, boolean bigEndian, boolean isFloat) {
		return toShort(decode64(b0, b1, b2, b3, b4, b5, b6, b7, bigEndian, isFloat));
	}

	private static short toShort(float s) {
		// Full scale 1.0 rounds to 32768 and is clamped to 32767.
		return (short) clamp(Math.round(s * 32768f), -32768, 32767);
	}

	private static int clamp(long v, int min, int max) {
		return v < min ? min : v > max ? max : (int) v;
	}

	/** writes unsigned 8-bit and returns the next position */
	public static int encode8(float s, byte[] b, int pos) {
		// Clamps to the signed range first; adding 128 then makes it unsigned.
		b[pos++] = (byte) (clamp(Math.round(s * 128f), -128, 127) + 128);
		return pos;
	}

	public static int encode16(float s, byte[] b, int pos) {
		int v = clamp(Math.round(s * 32768f), -32768, 32767);
		// Low byte first, whatever byte order the source data had.
		b[pos++] = (byte) v;
		b[pos++] = (byte) (v >> 8);
		return pos;
	}

	public static int encode24(float s, byte[] b, int pos) {
		int v = clamp(Math.round(s * 8388608f), -8388608, 8388607);
		b[pos++] = (byte) v;
		b[pos++] = (byte) (v >> 8);
		b[pos++] = (byte) (v >> 16);
		return pos;
	}

	public static int encode32(float s, boolean isFloat, byte[] b, int pos) {
		// With isFloat the raw float bits are stored; otherwise Math.round of the double gives a
		// long, so 1.0 becomes 2147483648 and clamps to Integer.MAX_VALUE.
		int v = isFloat ? Float.floatToIntBits(s) : clamp(Math.round(s * 2147483648.0), Integer.MIN_VALUE, Integer.MAX_VALUE);
		b[pos++] = (byte) v;
		b[pos++] = (byte) (v >> 8);
		b[pos++] = (byte) (v >> 16);
		b[pos++] = (byte) (v >> 24);
		return pos;
	}
}
