// Stand-in for net.obsavex.xbrl.versioning.CmpKeyType, a class of a library no registry serves; called members only.
package net.obsavex.xbrl.versioning;

public class CmpKeyType {
}
