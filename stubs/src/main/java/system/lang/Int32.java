// Stand-in for system.lang.Int32, a class of a library no registry serves; called members only.
// int parsing that does not throw.
package system.lang;

import org.apache.commons.lang3.mutable.MutableInt;

public final class Int32 {

	private Int32() {
	}

	/** The int written in s (surrounding white space ignored), or defaultValue when s is not one. */
	public static int parse(String s, int defaultValue) {
		if (s == null)
			return defaultValue;
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/** Parses s into result; false (result unchanged) when s is not an int. */
	public static boolean tryParse(String s, MutableInteger result) {
		if (s == null)
			return false;
		try {
			result.setValue(Integer.parseInt(s.trim()));
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public static boolean tryParse(String s, MutableInt result) {
		if (s == null)
			return false;
		try {
			result.setValue(Integer.parseInt(s.trim()));
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
