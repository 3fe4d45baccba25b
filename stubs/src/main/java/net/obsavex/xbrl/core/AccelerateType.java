// Stand-in for net.obsavex.xbrl.core.AccelerateType, an enum of a library no registry serves; called members only.
package net.obsavex.xbrl.core;

public enum AccelerateType {
	NoPresentationLinkLoading, NoReferenceLinkeLoading, MiniAttributeNodes, CopyRelationshipSet, NoPresentationLinkProcess,
	NoReferenceLinkProcess, NoRelationshipSetPostProcess, NoGenericLinkChildValidate
}
