// Stand-in for org.xbrl.word.template.mapping.ExecutionContext, a class of a library no registry serves; called members only.
package org.xbrl.word.template.mapping;

import java.util.HashMap;
import java.util.Map;

/** The variable values an expression is run with. */
public class ExecutionContext {
	private final Map<String, Object> variables = new HashMap<String, Object>();

	public void setVariable(String name, String value) {
		this.variables.put(name, value);
	}

	public void setVariable(String name, double value) {
		this.variables.put(name, value);
	}
}
