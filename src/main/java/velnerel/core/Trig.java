/*
 * Integer helpers for inclusive random ranges and whole-degree sine and cosine, scaled by 1000.
 */
package velnerel.core;

import java.util.Random;

public final class Trig {
	static int sign;

	// random
	static Random random = new Random();

	/**
	 * Both ends are included: min 3 and max 5 give 3 + (n % 3), which is 3, 4 or 5. A max at or
	 * below min returns min.
	 */
	public static int randomRange (int min, int max) {
		if (max <= min) {
			return min;
		} else {
			return min + Math.abs(random.nextInt()) % (max - min + 1);
		}
	}

	// trig: sine in thousandths, one entry every 10 degrees
	static int[] sinTable =	{ 0, 173, 342, 500, 643, 766, 866, 939, 989, 1000 };

	/**
	 * Takes degrees and returns the sine times 1000, interpolated linearly between 10-degree table
	 * entries. sin(25) gives 342 + (158*5)/10 = 421. sin(200) folds to 20 with a negative sign,
	 * giving -342. The static sign is reset on every call.
	 */
	public static int sin(int i) {
		int i2 = i % 360;
		sign = 1;

		if (i2 < 0) {
			i2 += 360;
		}

		// These exact angles return early, so after the folds below i2 lies between 1 and 89 and
		// the index i2/10 + 1 never passes the last table entry.
		if (i2 == 0 || i2 == 180) {
			return 0;
		} else if (i2 == 90) {
			return 1000;
		} else if (i2 == 270) {
			return -1000;
		} else {
			if (i2 >= 180) {
				sign = -1;
				i2 -= 180;
			}

			if (i2 >= 90) {
				i2 = 180 - i2;
			}

			return ((sinTable[i2 / 10] + ((sinTable[i2 / 10 + 1] - sinTable[i2 / 10]) * (i2 % 10) / 10)) * sign);
		}
	}

	/**
	 * Returns the table sine of the angle 90 degrees less, in the same thousandths.
	 */
	public static int cos(int i) {
		return sin(i - 90);
	}
}
