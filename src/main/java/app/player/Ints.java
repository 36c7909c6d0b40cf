/*
 * Small static helpers over integer codes; each "throw null" raises a NullPointerException for an
 * input outside the handled range.
 */
package app.player;

public final class Ints {
	public static final int[] values = new int[]{1, 2, 3, 4, 5};

	public static String appendMessage(Exception exception, StringBuilder builder) {
		builder.append(exception.getMessage());
		return builder.toString();
	}

	public static boolean matches(int value, int expected) {
		decrement(value);
		if (value == expected) {
			return true;
		}


		return false;
	}

	/**
	 * Codes 1 to 3 map to themselves and 4 maps to -1; any other code throws.
	 */
	public static int mapCode(int code) {
		int i;
		if (code == 1) {
			i = 1;
		} else if (code == 2) {
			i = 2;
		} else if (code == 3) {
			i = 3;
		} else {
			if (code != 4) {
				throw null;
			}
			i = -1;
		}
		return i;
	}

	public static int decrement(int value) {
		if (value == 0) {
			throw null;
		}
		return value - 1;
	}

	/**
	 * Count must be between 0 and 5, the length of values; for example 3 gives {1, 2, 3}.
	 */
	public static int[] copyPrefix(int count) {
		int[] prefix = new int[count];
		System.arraycopy(values, 0, prefix, 0, count);
		return prefix;
	}
}
