// Stand-in for org.xbrl.word.template.OccContextElement, a class of a library no registry serves; called members only.
package org.xbrl.word.template;

/** Context part an OCC value goes into. */
public enum OccContextElement {
	Segment, Scenario
}
