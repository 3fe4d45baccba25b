// Stand-in for org.xbrl.word.template.mapping.TupleUsage, a class of a library no registry serves; called members only.
package org.xbrl.word.template.mapping;

/** How a tuple is laid out in the document. */
public enum TupleUsage {
	Table, Paragraph, OneTupleOneRow
}
