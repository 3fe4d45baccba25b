// Stand-in for org.xbrl.word.template.mapping.ExecutionContext, a class of a library no registry serves; called members only.
package org.xbrl.word.template.mapping;

/** The variable values an expression is run with; plain: no expression is run here, so they are not kept. */
public class ExecutionContext {
	public void setVariable(String name, String value) {
	}

	public void setVariable(String name, double value) {
	}
}
