// Stand-in for net.obsavex.xbrl.core.RelationshipSet, a class of a library no registry serves; called members only.
package net.obsavex.xbrl.core;

public class RelationshipSet {
}
