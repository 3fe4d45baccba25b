// Stand-in for org.xbrl.word.template.mapping.ItemCellType, a class of a library no registry serves; called members only.
package org.xbrl.word.template.mapping;

/** Kind of table cell a mapped item sits in. */
public enum ItemCellType {
	Value, Measure
}
