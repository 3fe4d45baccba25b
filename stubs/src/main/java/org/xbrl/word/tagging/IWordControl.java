// Stand-in for org.xbrl.word.tagging.IWordControl, a class of a library no registry serves; called members only.
package org.xbrl.word.tagging;

import system.qizx.xdm.XdmElement;

/** A tagged control of a Word document. */
public interface IWordControl {
	String getTag();

	/** The text of the control. */
	String getInnerText();

	void setTag(String tag);

	/** The table the control is in; null when it is in none. */
	WdTable getOwnerTable();

	/** The table cell the control is in; null when it is in none. */
	WdCell getTargetCell();

	WordDocument getOwnerDocument();

	/** The element of the control. */
	XdmElement getDom();
}
