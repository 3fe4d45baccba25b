// Stand-in for org.xbrl.word.tagging.EmptyControl, a class of a library no registry serves; called members only.
package org.xbrl.word.tagging;

/** The empty content control: no text, parent or children; NULL stands for "no control". */
public final class EmptyControl implements IContentControl {
	public static final EmptyControl NULL = new EmptyControl();

	private EmptyControl() {
	}

	@Override
	public String text() {
		return "";
	}

	@Override
	public IContentControl getParentControl() {
		return null;
	}

	@Override
	public IContentControl findContentControl(String tag) {
		return null;
	}
}
