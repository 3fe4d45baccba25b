// Stand-in for org.xbrl.word.tagging.WdContentControlType, a class of a library no registry serves; called members only.
package org.xbrl.word.tagging;

/** Kind of a Word content control. */
public enum WdContentControlType {
	wdContentControlText, wdContentControlRichText, wdContentControlComboBox, wdContentControlPicture
}
