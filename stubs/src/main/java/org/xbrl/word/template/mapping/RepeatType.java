// Stand-in for org.xbrl.word.template.mapping.RepeatType, a class of a library no registry serves; called members only.
package org.xbrl.word.template.mapping;

/** How a section repeats. */
public enum RepeatType {
	None, Section
}
