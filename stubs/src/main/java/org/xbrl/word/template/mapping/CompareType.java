// Stand-in for org.xbrl.word.template.mapping.CompareType, a class of a library no registry serves; called members only.
package org.xbrl.word.template.mapping;

/** Whether a mapped value is compared with the data base. */
public enum CompareType {
	Default, Compare, NotCompare
}
