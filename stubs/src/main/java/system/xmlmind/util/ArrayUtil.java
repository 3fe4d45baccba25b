// Stand-in for system.xmlmind.util.ArrayUtil, a class of a library no registry serves; called members only.
// Array helpers that return a new array.
package system.xmlmind.util;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Objects;

public final class ArrayUtil {

	private ArrayUtil() {
	}

	/** A new array with item added at the end; a null array gives an array of item's class. */
	public static <T> T[] append(T[] array, T item) {
		if (array == null) {
			@SuppressWarnings("unchecked")
			T[] a = (T[]) Array.newInstance(item == null ? Object.class : item.getClass(), 1);
			a[0] = item;
			return a;
		}
		T[] a = Arrays.copyOf(array, array.length + 1);
		a[array.length] = item;
		return a;
	}

	/** As append(array, item); a null array gives an array of componentType. */
	public static <T> T[] append(T[] array, T item, Class<T> componentType) {
		if (array == null) {
			@SuppressWarnings("unchecked")
			T[] a = (T[]) Array.newInstance(componentType, 1);
			a[0] = item;
			return a;
		}
		return append(array, item);
	}

	/** The items' texts joined by separator; "" for null. */
	public static String toString(Iterable<?> items, String separator) {
		StringBuilder sb = new StringBuilder();
		if (items != null) {
			String sep = "";
			for (Object o : items) {
				sb.append(sep).append(o);
				sep = separator;
			}
		}
		return sb.toString();
	}

	/** Index of the first element equal to item, -1 when there is none (or the array is null). */
	public static <T> int indexOf(T[] array, T item) {
		if (array == null)
			return -1;
		for (int i = 0; i < array.length; i++) {
			if (Objects.equals(array[i], item))
				return i;
		}
		return -1;
	}

	/** A new array without the first element equal to item; the array itself when there is none. */
	public static <T> T[] remove(T[] array, T item) {
		int i = indexOf(array, item);
		if (i < 0)
			return array;
		@SuppressWarnings("unchecked")
		T[] a = (T[]) Array.newInstance(array.getClass().getComponentType(), array.length - 1);
		System.arraycopy(array, 0, a, 0, i);
		System.arraycopy(array, i + 1, a, i, array.length - i - 1);
		return a;
	}
}
