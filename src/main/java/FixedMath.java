/**
 * Signed 8.24 fixed-point arithmetic, with the whole part in the bits above the low 24. fromInt
 * shifts left by 24. toInt rounds to the nearest whole number, halves away from zero, then shifts
 * back. divide keeps 24 fraction bits in its quotient.
 */
public abstract class FixedMath {

	private static int FRACTION_BITS = 24;
	private static long ONE_FIXED = 0x01000000L;
	private static long FRACTION_MASK = 0xFFFFFFL;
	private static long SCALE_D = 0x03243F6AL;
	private static long[] SCALE_TABLE = { ONE_FIXED, 0x02B7E151L,
			0x0763992EL, 0x1415E5BFL, 0x3699205CL };

	public static long toInt(final long value) {
		if (value < 0) {
			// A negative value is rounded on its magnitude and then negated, so -1.5 (-0x1800000)
			// becomes -2 rather than -1.
			return -(roundAdjust(-value, 0) >> FRACTION_BITS);
		}
		return roundAdjust(value, 0) >> FRACTION_BITS;
	}

	public static long fromInt(final long value) {
		return value << FRACTION_BITS;
	}

	private static long roundAdjust(long value, int digits) {
		long half = 5L << FRACTION_BITS;
		// half becomes 0.5 here. 10<<24 has no fraction bits, so divide takes its whole-number
		// path and returns (5<<24)/10 = 0x800000.
		half = divide(half, 10L << FRACTION_BITS);
		if (value < 0) {
			half = -half;
		}
		return value + half;
	}

	public static long divide(long dividend, long divisor) {
		int bits = FRACTION_BITS;
		if (divisor == ONE_FIXED) {
			return dividend;
		}
		if ((divisor & FRACTION_MASK) == 0) {
			return dividend / (divisor >> bits);
		}
		boolean negate = false;

		if ((dividend < 0 && divisor > 0) || (dividend > 0 && divisor < 0)) {
			negate = true;
		}

		if (dividend < 0) {
			dividend = -dividend;
		}
		if (divisor < 0) {
			divisor = -divisor;
		}
		// reduce precision until the shifted dividend fits in a long
		while ((dividend < divisor ? divisor : dividend) >= 1L << (63 - bits)) {
			dividend >>= 1;
			divisor >>= 1;
			bits--;
		}

		// Example: 1.0 / 0.5 gives (0x1000000 << 24) / 0x800000 = 0x2000000, which is 2.0.
		dividend = (dividend << bits) / divisor;
		dividend <<= FRACTION_BITS - bits;
		if (negate) {
			dividend = -dividend;
		}
		return dividend;
	}
}
