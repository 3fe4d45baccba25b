// Stand-in for org.xbrl.word.tagging.IWordDocument, a class of a library no registry serves; called members only.
package org.xbrl.word.tagging;

/** A report document whose content controls can be found by tag. */
public interface IWordDocument {
	/** The content control with that tag (within the parent when one is given); null when none. */
	IContentControl getContentControl(String tag, IContentControl parent);
}
