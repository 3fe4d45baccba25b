// Stand-in for org.xbrl.word.template.mapping.SectionStatus, a class of a library no registry serves; called members only.
package org.xbrl.word.template.mapping;

/** State of a section in a report. */
public enum SectionStatus {
	None, Normal
}
