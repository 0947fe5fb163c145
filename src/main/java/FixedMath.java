/**
 * All values are 16.16 fixed point, so 65536 means 1.0. Angles are in radians: 102943 is about
 * pi/2 and 205887 about pi.
 */
public final class FixedMath {

	public static final int multiply(int a, int b) {
		// Widening to long keeps the full product before the shift. For example, 1.5 times 2.0 is
		// 98304 * 131072 >> 16 = 196608, which is 3.0.
		return (int) (((long) a * b) >> 16);
	}

	public static final int dotProduct(int[] v1, int[] v2) {
		return (int) ((((long) v1[0] * v2[0])
				+ ((long) v1[1] * v2[1])) >> 16);
	}

	public static final int vectorLength(int[] v) {
		return sqrt(dotProduct(v, v));
	}

	public static final int squaredSum(int a, int b) {
		return (int) (((long) a * a + (long) b * b) >> 16);
	}

	public static final int hypotenuse(int a, int b) {
		return sqrt((int) (((long) a * a + (long) b * b) >> 16));
	}

	public static final int divide(int a, int b) {
		// Shifting the dividend left keeps 16 fractional bits in the quotient. A zero divisor
		// throws ArithmeticException.
		return (int) (((long) a << 16L) / b);
	}

	public static final int sin(int angle) {
		// The series below gives the cosine, so the angle is moved back a quarter turn first:
		// sin(a) = cos(a - pi/2).
		angle -= 102943;
		int sign;
		if (angle >= 0) {
			sign = 1;
		} else {
			sign = -1;
		}

		// Scaling by 0x517D * 2 (about 2/pi) gives the angle in quarter turns. The top bits pick
		// the quadrant and the low 16 bits the position within it.
		int scaled = multiply(sign * angle << 1, 0x517D) & 0x3FFFF;
		int quarter = scaled >> 16;
		int frac = scaled & 0xFFFF;

		int s = 1;
		int quad = quarter & 0x3;
		// In odd quadrants the fraction is mirrored, and the sign flips.
		if ((quad & 0x1) != 0) {
			s = -s;
			frac = 65536 - frac;
		}
		if ((quad & 0x2) != 0) {
			s = -s;
		}

		int x = multiply(frac >> 1, 0x3243F);
		int x2 = multiply(x, x);

		// Series terms, each derived from the previous one
		int term = x2 >> 1;
		int result = 65536 - term;
		term = multiply(multiply(x2, term), 0x1555);
		result = result + term;
		term = multiply(multiply(x2, term), 0x0889);
		result = result - term;
		term = multiply(multiply(x2, term), 0x0492);
		result = result + term;
		result = result - multiply(multiply(x2, term), 0x02D8);

		return result * s;
	}

	public static final int acos(int x) {
		if (x <= -65536) {
			return 205887;
		}
		if (x >= 65536) {
			return 0;
		}
		// Above about 0.8 in magnitude, a square-root identity replaces the series.
		if (x < -52429) {
			// Uses 205887 (pi) here because negative inputs mirror around pi.
			return 205887 - asin(sqrt(65536 - multiply(x, x)));
		}
		if (x > 52429) {
			return asin(sqrt(65536 - multiply(x, x)));
		}

		int r = 102943 - x;
		int x2 = multiply(x, x);
		int numerator = x;
		numerator = multiply(x, x2);
		// The coefficient divide(65536, 393216) equals 1/6.
		r = r - multiply(divide(65536, 393216), numerator);
		numerator = multiply(numerator, x2);
		r = r - multiply(divide(196608, 2621440), numerator);
		numerator = multiply(numerator, x2);
		r = r - multiply(divide(327680, 7340032), numerator);
		return r;
	}

	public static final int asin(int x) {
		if (x <= -65536) {
			return -102943;
		}
		if (x >= 65536) {
			return 102943;
		}
		if (x > 52429) {
			return acos(sqrt(65536 - multiply(x, x)));
		}
		if (x < -52429) {
			return -acos(sqrt(65536 - multiply(x, x)));
		}

		int r = 0;
		int x2 = multiply(x, x);
		int numerator = x;
		r = r + x;
		numerator = multiply(x, x2);
		r = r + multiply(10923, numerator);
		numerator = multiply(numerator, x2);
		r = r + multiply(4915, numerator);
		numerator = multiply(numerator, x2);
		r = r + multiply(2926, numerator);
		return r;
	}

	public static final int atan2(int y, int x) {
		if (y == 0) {
			if (x < 0) {
				return 205887;
			}
			return 0;
		}
		if (x == 0) {
			if (y < 0) {
				return -102943;
			}
			return 102943;
		}

		// The threshold 8323072 is 127.0. Beyond it, squaring could overflow, so both inputs are
		// shifted down 8 bits first and the ratio is shifted back.
		boolean small = Math.abs(y) <= 8323072 && Math.abs(x) <= 8323072;
		int result;
		if (small) {
			int h = hypotenuse(y, x);
			result = h > 0 ? divide(x < 0 ? -x : x, h) : (x < 0 ? -x : x);
		} else {
			int h = hypotenuse(y >> 8, x >> 8);
			result = h > 0 ? divide(x < 0 ? -x : x, h) : (x < 0 ? -x : x);
			result = result >> 8;
		}

		// acos of |x| / hypotenuse gives the base angle, and the branches below move it into the
		// quadrant given by the signs.
		int angle = acos(result);
		if (y < 0 && x < 0) {
			angle -= 205887;
		} else if (y < 0 && x > 0) {
			angle = -angle;
		} else if (y > 0 && x < 0) {
			angle = 205887 - angle;
		}
		return angle;
	}

	public static final int sqrt(int value) {
		if (value < 0) {
			return 0;
		}
		// Values below 33 come straight from the table.
		if (value < 33) {
			return SQRT_TABLE[value];
		}

		int v = value;
		// Small inputs are multiplied by 16 and their root divided by 4, since sqrt(16) is 4. Very
		// large inputs use the inverse.
		if (value < 16384) {
			v = v << 4;
		} else if (value > 536870912) {
			v = v >> 4;
		}

		int result;
		if (v > 65000 && v < 66000) {
			// Near 1.0 the root is approximated linearly. For example, v = 65536 gives 65536.
			result = (v + 65536) >> 1;
		} else {
			int low = (v >> 3) + shiftToFixed(2);
			if (low > shiftToFixed(128)) {
				low = shiftToFixed(128);
			}
			int high = 0;
			result = (low + high) >> 1;

			// Eleven bisection steps between the two bounds set the result's precision.
			for (int i = 0; i < 11; i++) {
				if (multiply(result, result) > v) {
					low = result;
				} else {
					high = result;
				}
				result = (low + high) >> 1;
			}
		}

		if (value < 16384) {
			result = result >> 2;
		} else if (value > 536870912) {
			result = result << 2;
		}
		return result;
	}

	private static final int shiftToFixed(int integerPart) {
		return integerPart << 16;
	}

	public static final int smoothStep(int edge0, int edge1, int x) {
		if (x < edge0) {
			return 0;
		}
		if (x >= edge1) {
			return 65536;
		}
		int t = divide(x - edge0, edge1 - edge0);
		int t2 = multiply(t, t);
		// Computes 3t^2 - 2t^3. For example, t = 0.5 gives 0.5.
		return -2 * multiply(t2, t) + 3 * t2;
	}

	public static int linearStep(int edge0, int edge1, int x) {
		// When edge0 equals edge1, one of the two checks always returns, so divide never sees
		// zero.
		if (x < edge0) {
			return 0;
		}
		if (x >= edge1) {
			return 65536;
		}
		return divide(x - edge0, edge1 - edge0);
	}

	private static final int[] SQRT_TABLE = {
			0, 256, 362, 443, 512, 572, 627, 677, 724,
			768, 810, 849, 887, 923, 958, 991, 1024, 1056, 1086, 1116, 1145,
			1173, 1201, 1227, 1254, 1280, 1305, 1330, 1355, 1378, 1402, 1425,
			1448
	};
}
