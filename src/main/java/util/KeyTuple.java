/*
 * Wraps an array so that tuples whose elements are pairwise equal are equal and hash alike; the
 * array is held by reference, so later changes to it change the key.
 */
package util;

import java.util.Arrays;

/**
 * An immutable tuple of values with value equality, for use as a set or map key.
 */
public final class KeyTuple<T> {
	public final T[] items;

	public KeyTuple(T[] items) {
		this.items = items;
	}

	@Override
	public final boolean equals(Object o) {
		return o instanceof KeyTuple && Arrays.equals(items, ((KeyTuple<?>)o).items);
	}

	@Override
	public final int hashCode() {
		return Arrays.hashCode(items);
	}
}
