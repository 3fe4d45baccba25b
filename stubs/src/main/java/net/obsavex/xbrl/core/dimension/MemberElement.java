// Stand-in for net.obsavex.xbrl.core.dimension.MemberElement, a class of a library no registry serves; called members only.
package net.obsavex.xbrl.core.dimension;

public class MemberElement {
}
