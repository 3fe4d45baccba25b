// Stand-in for org.xbrl.word.tagging.WdHeaderReference, a class of a library no registry serves; called members only.
package org.xbrl.word.tagging;

/** A header reference of a document section: its type (default, first, even) and relationship id. */
public class WdHeaderReference {
	private final String headerType;
	private final String refId;

	public WdHeaderReference(String headerType, String refId) {
		this.headerType = headerType;
		this.refId = refId;
	}

	public String getHeaderType() {
		return this.headerType;
	}

	public String getRefId() {
		return this.refId;
	}
}
