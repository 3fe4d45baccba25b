package net.obsavex.cloud.data.javaScript;

/**
 * Named values seen by a JavaScript snippet: those of the parent context (the JavaScript
 * counterpart of a chained VelocityContext); subclasses add their own.
 */
public class JavaScriptContext {
	private final JavaScriptContext parent;

	public JavaScriptContext() {
		this(null);
	}

	public JavaScriptContext(JavaScriptContext parent) {
		this.parent = parent;
	}

	/**
	 * Without a parent nothing is found. A subclass answering its own names must defer to super
	 * for the rest to keep the chain.
	 */
	public boolean containsKey(String name) {
		return parent != null && parent.containsKey(name);
	}

	public Object get(String name) {
		return parent != null ? parent.get(name) : null;
	}
}
