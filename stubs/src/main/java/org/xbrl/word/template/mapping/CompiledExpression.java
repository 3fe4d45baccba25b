// Stand-in for org.xbrl.word.template.mapping.CompiledExpression, a class of a library no registry serves; called members only.
package org.xbrl.word.template.mapping;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A compiled key code expression: its text and the variables ($name or $table.column) it reads.
 * Plain stand-in: execute does not evaluate the expression; it gives an empty string operand.
 */
public class CompiledExpression {
	private static final Pattern VARIABLE = Pattern.compile("\\$([\\p{L}_][\\p{L}\\p{N}_]*(?:\\.[\\p{L}\\p{N}_]+)*)");

	private final String text;

	public CompiledExpression(String text) {
		this.text = text;
	}

	/** The names of the variables read, without "$", in the order first met. */
	public Set<String> getVariables() {
		Set<String> names = new LinkedHashSet<String>();
		if (this.text != null) {
			Matcher m = VARIABLE.matcher(this.text);
			while (m.find())
				names.add(m.group(1));
		}
		return names;
	}

	public RpnOperand execute(ExecutionContext context) {
		return new RpnOperand("");
	}
}
