// Stand-in for org.xbrl.word.template.mapping.GroupRowType, a class of a library no registry serves; called members only.
package org.xbrl.word.template.mapping;

/** Role of a row in a row group. */
public enum GroupRowType {
	StartRowFix, StartRowMore, DetailRowFix, DetailRowMore, EndRowFix
}
