// Stand-in for org.xbrl.word.tagging.IContentControl, a class of a library no registry serves; called members only.
package org.xbrl.word.tagging;

/** A content control of a report page: its text, parent control and child controls by tag. */
public interface IContentControl {
	String text();

	IContentControl getParentControl();

	IContentControl findContentControl(String tag);
}
