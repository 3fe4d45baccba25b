// Stand-in for org.xbrl.word.template.mapping.FixedDataType, a class of a library no registry serves; called members only.
package org.xbrl.word.template.mapping;

/** A fixed kind of data an item holds (e.g. earnings per share). */
public enum FixedDataType {
	None, EPS
}
