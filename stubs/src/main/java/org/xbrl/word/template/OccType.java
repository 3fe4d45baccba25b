// Stand-in for org.xbrl.word.template.OccType, a class of a library no registry serves; called members only.
package org.xbrl.word.template;

/** Kind of an OCC value. */
public enum OccType {
	Other, ExplictDimension, TypedDimension
}
