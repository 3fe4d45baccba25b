// Stand-in for net.obsavex.xbrl.core.extensions.CommonExtensions, a class of a library no registry serves; called members only.
package net.obsavex.xbrl.core.extensions;

import java.lang.reflect.Array;

public class CommonExtensions {

	/**
	 * A new array of that type: the items of array (none for null) followed by item.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T[] add(Class<T[]> type, T[] array, T item) {
		int n = array == null ? 0 : array.length;
		T[] result = (T[]) Array.newInstance(type.getComponentType(), n + 1);
		if (n > 0)
			System.arraycopy(array, 0, result, 0, n);
		result[n] = item;
		return result;
	}
}
