/*
 * Converts between floats and shorts counted in tenths, splits a short into its low and high
 * bytes, and joins the two back.
 */
package app.sequencer;

public final class FixedPoint {

    public static float shortToFloat(short value) {
        return value / 10.0f ;
    }

    public static short roundToShort(float value) {
        // Half a tenth is added before the cast, so 1.26 gives 13; the cast cuts toward zero, so
        // -1.26 gives -12.
        return (short) (value * 10.0f + 0.5f);
    }
    public static short floatToShort(float value) {
        // The extra digits are cut off: 1.29 gives 12.
        return (short) (value * 10.0f );
    }

    public static short bytesToShort(byte low, byte high) {
        // low is masked so its sign does not spread: low -1 and high 1 give 0x01FF, which is 511.
        return (short)((low & 0x00FF) | (high << 8));
    }

    public static byte lowByte(short s) {
        return (byte)(s & 0xFF);
    }

    public static byte highByte(short s) {
        // The mask keeps only the top eight bits of the short.
        return (byte)((s >>> 8) & 0xFF);
    }

    public static BytePair floatToPair(float value) {
        short s = floatToShort(value);
        BytePair result = new BytePair();
        result.low = (byte)(s & 0xFF);
        result.high = (byte)((s >>> 8) & 0xFF);
        return result;
    }

    public static BytePair shortToPair(short value) {
        BytePair result = new BytePair();
        result.low = (byte)(value & 0xFF);
        result.high = (byte)((value >>> 8) & 0xFF);
        return result;
    }
    // tenths, rounded
    public static float roundTripRounded(float value) {
        return shortToFloat(roundToShort(value));
    }
    // tenths, truncated
    public static float roundTripTenths(float value) {
        return shortToFloat(floatToShort(value));
    }

    public static class BytePair {
        public byte low;
        public byte high;
    }
}
