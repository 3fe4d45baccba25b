// Stand-in for org.xbrl.word.template.mapping.Parser, a class of a library no registry serves; called members only.
package org.xbrl.word.template.mapping;

/**
 * Compiles key code expressions. Differs from the project's own expression parser in its members
 * (Compile, Set of variables, IsNumeric/IsString), so it stays a separate stand-in.
 */
public class Parser {
	public static CompiledExpression Compile(String expression) {
		return new CompiledExpression(expression);
	}
}
