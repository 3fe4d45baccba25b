// Stand-in for net.obsavex.fusion.data.utils.ExpressionUtils, a class of a library no registry serves; called members only.
// Plain: evaluation of rule expressions (an engine); gives no value.
package net.obsavex.fusion.data.utils;

import java.util.Map;

public final class ExpressionUtils {

	private ExpressionUtils() {
	}

	/** Evaluates expression (named name, result variable resultVar) over vars; plain: null. */
	public static Object evalExpression(String name, String resultVar, String expression, Map<String, Object> vars) {
		return null;
	}
}
