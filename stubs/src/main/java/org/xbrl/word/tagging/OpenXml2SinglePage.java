// Stand-in for org.xbrl.word.tagging.OpenXml2SinglePage, a class of a library no registry serves; called members only.
package org.xbrl.word.tagging;

/**
 * Converts a Word report into one HTML page and an outline page. Plain stand-in: no conversion
 * engine; both give empty text.
 */
public class OpenXml2SinglePage {
	/** Plain stand-in: empty text. */
	public String ToHtml(WordDocument document, String htmlPath) {
		return "";
	}

	/** Plain stand-in: empty text. */
	public String getOutlineHtml() {
		return "";
	}
}
