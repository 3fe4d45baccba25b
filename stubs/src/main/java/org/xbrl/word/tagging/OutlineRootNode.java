// Stand-in for org.xbrl.word.tagging.OutlineRootNode, a class of a library no registry serves; called members only.
package org.xbrl.word.tagging;

/** The root of an outline; its children are the top headings. */
public class OutlineRootNode extends OutlineNode {
}
