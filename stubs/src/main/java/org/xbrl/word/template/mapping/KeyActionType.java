// Stand-in for org.xbrl.word.template.mapping.KeyActionType, a class of a library no registry serves; called members only.
package org.xbrl.word.template.mapping;

/** Kind of data collection instruction attached to a mapping node. */
public enum KeyActionType {
	None, SetValue, SetValue2, CaptionItemRef, ChildTupleCol, ChildTupleRow, CompareData, Dummy, RepeatableBookmark
}
