// Stand-in for org.xbrl.word.tagging.WdHeaderInfo, a class of a library no registry serves; called members only.
package org.xbrl.word.tagging;

/** The text lines of a page header of one type; plain: nothing reads them back, so they are not kept. */
public class WdHeaderInfo {
	public WdHeaderInfo(String headerType) {
	}

	public void addLine(String line) {
	}

	public void prepare() {
	}
}
