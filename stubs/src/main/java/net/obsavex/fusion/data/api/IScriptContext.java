// Stand-in for net.obsavex.fusion.data.api.IScriptContext, a class of a library no registry serves; called members only.
// The variables a template script can read.
package net.obsavex.fusion.data.api;

public interface IScriptContext {

	boolean containsKey(String name);

	Object get(String name);
}
