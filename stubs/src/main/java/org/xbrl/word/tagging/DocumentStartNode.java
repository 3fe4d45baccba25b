// Stand-in for org.xbrl.word.tagging.DocumentStartNode, a class of a library no registry serves; called members only.
package org.xbrl.word.tagging;

/** A node marking the start of a document, before its first heading. */
public class DocumentStartNode extends OutlineNode {
}
