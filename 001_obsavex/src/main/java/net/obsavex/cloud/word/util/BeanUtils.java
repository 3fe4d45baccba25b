package net.obsavex.cloud.word.util;

/**
 * Bean helpers.
 */
public class BeanUtils {

	/**
	 * Copies the readable properties of source onto the writable properties of the same name in
	 * target (source first, as in Spring's BeanUtils).
	 */
	public static void copyProperties(Object source, Object target) {
		// Argument order is source, then target; swapping them copies the wrong way.
		org.springframework.beans.BeanUtils.copyProperties(source, target);
	}
}
