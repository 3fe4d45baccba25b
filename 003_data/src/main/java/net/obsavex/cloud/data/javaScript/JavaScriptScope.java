/*
 * Scope for JavaScript evaluation that adds a JscriptContext on top of the inherited
 * JavaScriptContext lookups.
 */
package net.obsavex.cloud.data.javaScript;

public class JavaScriptScope extends JavaScriptContext {
	private JscriptContext scriptContext;

	public JavaScriptScope(JavaScriptContext parent) {
		super(parent);
	}

	public JavaScriptScope() {
	}

	public JscriptContext getRuntimeContext() {
		return scriptContext;
	}

	public void setRuntimeContext(JscriptContext evalContext) {
		this.scriptContext = evalContext;
	}

	/**
	 * Inherited entries are checked before the script context here, while get asks the script
	 * context first.
	 */
	public boolean containsKey(String name) {
		boolean r = super.containsKey(name);
		if ((!r) && (this.scriptContext != null)) {
			r = this.scriptContext.containsKey(name);
		}
		return r;
	}

	public Object get(String name) {
		Object value = null;

		if (value == null && this.scriptContext != null) {
			value = this.scriptContext.get(name);
		}
		if (value == null) {
			value = super.get(name);
		}
		return value;
	}
}
