// Stand-in for org.xbrl.word.tagging.Range, a class of a library no registry serves; called members only.
package org.xbrl.word.tagging;

/** A range of a document or sheet whose text can be read. */
public interface Range {
	String text();
}
