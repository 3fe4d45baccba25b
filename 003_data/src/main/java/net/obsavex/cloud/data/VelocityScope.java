/*
 * Velocity context that layers three lookups: the attached ScriptContext, its own and chained
 * parent entries, and the shared tool context from VelocityConstants.
 */
package net.obsavex.cloud.data;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.context.Context;

public class VelocityScope extends VelocityContext {
	private Context toolContext;
	private ScriptContext scriptContext;

	public VelocityScope(VelocityContext parent) {
		super(parent);
	}

	public VelocityScope() {
		this.toolContext = VelocityConstants.TOOL_CONTEXT;
	}

	public ScriptContext getRuntimeContext() {
		return scriptContext;
	}

	public void setRuntimeContext(ScriptContext evalContext) {
		this.scriptContext = evalContext;
	}

	/**
	 * Checks the tool context first, then local entries, then the script context. get uses a
	 * different order, so a name found in both the tool and script contexts is reported present by
	 * either but read from the script context.
	 */
	public boolean containsKey(String name) {
		if ((getToolContext() != null) && (this.toolContext.containsKey(name))) {
			return true;
		}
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
		if (value == null && (value = super.get(name)) != null) {
			return value;
		}
		if (value == null && getToolContext() != null && (value = this.toolContext.get(name)) != null) {
			return value;
		}

		return value;
	}

	/**
	 * Lazily assigns the shared tool context, because the parent-taking constructor leaves the
	 * field unset.
	 */
	public Context getToolContext() {
		if (this.toolContext == null) {
			this.toolContext = VelocityConstants.TOOL_CONTEXT;
		}
		return this.toolContext;
	}

	public void setToolContext(Context toolContext) {
		this.toolContext = toolContext;
	}
}
