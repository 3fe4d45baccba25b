package net.obsavex.cloud.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.commons.lang3.ClassUtils;

/**
 * Calls methods by name on objects whose type is not known at compile time (or whose library
 * version may lack the method). A method the object does not have is skipped: getters give null
 * (0 for getInt) and setters do nothing. An exception thrown by the method itself is rethrown as
 * IllegalStateException.
 */
public class ReflectionHelper {

	/**
	 * Result of the public no-argument method of this name, or null when target is null or has no
	 * such method.
	 */
	public static Object getObject(Object target, String methodName) {
		if (target == null) {
			return null;
		}
		Method method;
		try {
			// getMethod sees only public methods, inherited ones included; a protected or private
			// method of this name counts as missing.
			method = target.getClass().getMethod(methodName);
		} catch (NoSuchMethodException e) {
			return null;
		}
		return invoke(target, method);
	}

	/**
	 * getObject as an int: a Number's int value, a numeric String parsed, otherwise 0.
	 */
	public static int getInt(Object target, String methodName) {
		Object value = getObject(target, methodName);
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		if (value instanceof String) {
			try {
				// Surrounding spaces are ignored, so " 12 " gives 12; "12.5", "" or a number
				// beyond the int range give 0.
				return Integer.parseInt(((String) value).trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		return 0;
	}

	/**
	 * Calls the public one-argument method of this name whose parameter accepts value (boxed
	 * values match primitive parameters, e.g. true for setX(boolean)). Nothing happens when target
	 * is null or has no such method.
	 */
	public static void setObject(Object target, String methodName, Object value) {
		if (target == null) {
			return;
		}
		// getMethods lists methods in no fixed order, so when several overloads accept value,
		// which one is called is not fixed.
		for (Method method : target.getClass().getMethods()) {
			if (!method.getName().equals(methodName) || method.getParameterCount() != 1) {
				continue;
			}
			Class<?> type = method.getParameterTypes()[0];
			// A null value fits any object parameter but no primitive one; autoboxing lets an
			// Integer match an int parameter.
			if (value == null ? !type.isPrimitive() : ClassUtils.isAssignable(value.getClass(), type, true)) {
				invoke(target, method, value);
				return;
			}
		}
	}

	private static Object invoke(Object target, Method method, Object... args) {
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			// The method's own exception becomes the cause, not the reflection wrapper.
			throw new IllegalStateException(method.getName() + " failed", e.getCause());
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(method.getName() + " not accessible", e);
		}
	}
}
