// Stand-in for net.obsavex.xbrl.core.ContextElementType, an enum of a library no registry serves; called members only.
package net.obsavex.xbrl.core;

public enum ContextElementType {
	None, Scenario
}
