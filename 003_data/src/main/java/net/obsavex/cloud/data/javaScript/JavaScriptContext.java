package net.obsavex.cloud.data.javaScript;

import java.util.HashMap;
import java.util.Map;

/**
 * Named values seen by a JavaScript snippet: its own values first, then those of the parent
 * context (the JavaScript counterpart of a chained VelocityContext).
 */
public class JavaScriptContext {
	private final Map<String, Object> values = new HashMap<String, Object>();
	private final JavaScriptContext parent;

	public JavaScriptContext() {
		this(null);
	}

	public JavaScriptContext(JavaScriptContext parent) {
		this.parent = parent;
	}

	public JavaScriptContext getParent() {
		return parent;
	}

	public Object put(String name, Object value) {
		return values.put(name, value);
	}

	public boolean containsKey(String name) {
		if (values.containsKey(name)) {
			return true;
		}
		return parent != null && parent.containsKey(name);
	}

	public Object get(String name) {
		Object value = values.get(name);
		if (value == null && parent != null) {
			value = parent.get(name);
		}
		return value;
	}
}
