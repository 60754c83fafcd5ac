package ru.zalnodex.cubes;

import java.util.Random;

/**
 * Integer math helpers. Fixed point numbers are thousandths: makeFloat(1) is 1000.
 */
public final class M {

	private static final int ONE = 1000;

	private static final Random random = new Random();

	/**
	 * A uniform value in [0, n), 0 where n is 0; for a negative n a value in (n, 0].
	 */
	static int random(int n) {
		if (n > 0) {
			return random.nextInt(n);
		}
		return n < 0 ? -random.nextInt(-n) : 0;
	}

	/**
	 * floor(sqrt(v)), 0 for v <= 0.
	 */
	static int sqrtFast(int v) {
		return v > 0 ? (int) Math.sqrt(v) : 0;
	}

	static int makeFloat(int v) {
		return v * ONE;
	}

	/**
	 * v / 1000 in fixed point.
	 */
	static int makeFloat_1000(int v) {
		return v;
	}

	/**
	 * The product of two fixed point numbers, truncated to an int.
	 */
	static int multToInt(int a, int b) {
		return (int) ((long) a * b / ((long) ONE * ONE));
	}

	static int getRatioPercent(int part, int whole) {
		return part * 100 / whole;
	}

	static int getRatioValue(int value, int percent) {
		return value * percent / 100;
	}
}
