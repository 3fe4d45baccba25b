// Stand-in for system.lang.Int32, a class of a library no registry serves; called members only.
// int parsing that does not throw.
package system.lang;

import org.apache.commons.lang3.mutable.MutableInt;

public final class Int32 {

	private Int32() {
	}

	/** The int written in s (surrounding white space ignored), or defaultValue when s is not one. */
	public static int parse(String s, int defaultValue) {
		Integer value = valueOf(s);
		return value != null ? value : defaultValue;
	}

	/** Parses s into result; false (result unchanged) when s is not an int. */
	public static boolean tryParse(String s, MutableInteger result) {
		Integer value = valueOf(s);
		if (value != null)
			result.setValue(value);
		return value != null;
	}

	public static boolean tryParse(String s, MutableInt result) {
		Integer value = valueOf(s);
		if (value != null)
			result.setValue(value);
		return value != null;
	}

	private static Integer valueOf(String s) {
		if (s == null)
			return null;
		try {
			return Integer.valueOf(s.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
