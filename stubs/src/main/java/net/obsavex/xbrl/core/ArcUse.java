// Stand-in for net.obsavex.xbrl.core.ArcUse, an enum of a library no registry serves; called members only.
package net.obsavex.xbrl.core;

public enum ArcUse {
	Optional
}
