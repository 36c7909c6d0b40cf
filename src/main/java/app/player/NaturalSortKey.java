/*
 * Sort key for natural ordering. A string that starts with up to nine digits sorts by that number,
 * then by the collation of the rest; any other string sorts by the collation key of the whole
 * string.
 */
package app.player;

import java.text.CollationKey;

public final class NaturalSortKey {
	public int number = -1;
	public CollationKey textKey = null;
	public CollationKey fullKey;

	public NaturalSortKey(String key) {
		// Up to 9 leading digits are compared as a number, the rest by
		// collation key
		fullKey = MediaUtils.collationKey(key);

		int length = key.length();
		int i;
		for (i = 0; i < length; i++) {
			if (i >= 9)
				break;
			char c = key.charAt(i);
			if (c < '0' || c > '9')
				break;
		}
		// "12abc" gives number 12 and a text key for "abc", while "abc" leaves number at -1; nine
		// digits keep parseInt within int range.
		if (i > 0) {
			number = Integer.parseInt(key.substring(0, i));
			textKey = MediaUtils.collationKey(key.substring(i));
		}

	}

	public final int compareTo(NaturalSortKey other) {
		// If either side has no leading number, both sides are compared by their full keys, so
		// "2b" against "b" uses plain collation.
		if (number < 0 || other.number < 0)
			return fullKey.compareTo(other.fullKey);
		int numberDiff = number - other.number;
		return numberDiff != 0 ? numberDiff : textKey
				.compareTo(other.textKey);
	}
}
