// Stand-in for net.obsavex.xbrl.versioning.CmpKeyType, an enum of a library no registry serves; called members only.
package net.obsavex.xbrl.versioning;

public enum CmpKeyType {
	SpedifiedAndFirst
}
