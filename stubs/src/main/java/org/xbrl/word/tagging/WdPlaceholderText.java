// Stand-in for org.xbrl.word.tagging.WdPlaceholderText, a class of a library no registry serves; called members only.
package org.xbrl.word.tagging;

/** The placeholder text of a content control. */
public class WdPlaceholderText {
	private final String value;

	public WdPlaceholderText(String value) {
		this.value = value;
	}

	public String getValue() {
		return this.value;
	}
}
