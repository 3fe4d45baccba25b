// Stand-in for org.xbrl.word.template.mapping.IControlRegion, a class of a library no registry serves; called members only.
package org.xbrl.word.template.mapping;

/** A mapping node shown only when its applicability condition holds. */
public interface IControlRegion {
	String getApplicableCtrl();
}
