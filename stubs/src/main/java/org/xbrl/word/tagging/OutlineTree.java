// Stand-in for org.xbrl.word.tagging.OutlineTree, a class of a library no registry serves; called members only.
package org.xbrl.word.tagging;

import java.util.ArrayList;
import java.util.List;

import org.xbrl.word.template.XmtTemplate;

/**
 * The outline of a Word document: its headings (paragraphs with an outline level below 9, from the
 * paragraph or its style) as a tree under a root node, and as a list in document order.
 */
public class OutlineTree {
	private OutlineRootNode rootNode = new OutlineRootNode();
	private List<OutlineNode> outlineList = new ArrayList<OutlineNode>();
	private WordDocument activeDocument;

	public void setCacheWdParagraph(boolean cacheWdParagraph) {
	}

	/**
	 * Reads the headings of the document outside tables; each goes under the nearest earlier heading
	 * of a lower level. Headings without text are left out.
	 */
	public void loadOutline(WordDocument document) {
		this.activeDocument = document;
		this.rootNode = new OutlineRootNode();
		this.outlineList = new ArrayList<OutlineNode>();
		List<OutlineNode> stack = new ArrayList<OutlineNode>();
		for (WdParagraph p : WordDocument.descendants(document, WdParagraph.class)) {
			if (WordDocument.ancestor(p, WdTable.class) != null)
				continue;
			int level = p.getOutlineLevel();
			if (level < 0 || level >= 9)
				continue;
			String text = p.getInnerText2().trim();
			if (text.isEmpty())
				continue;
			OutlineNode node = new OutlineNode(text, level, p);
			node.setParagraphId(p.getParagraphId());
			while (!stack.isEmpty() && stack.get(stack.size() - 1).getOutline() >= level)
				stack.remove(stack.size() - 1);
			OutlineNode parent = stack.isEmpty() ? this.rootNode : stack.get(stack.size() - 1);
			parent.getNodes().add(node);
			stack.add(node);
			this.outlineList.add(node);
		}
	}

	public WordDocument getActiveDocument() {
		return this.activeDocument;
	}

	public OutlineRootNode getRootNode() {
		return this.rootNode;
	}

	/** The headings in document order (callers may add to it). */
	public List<OutlineNode> getOutlineList() {
		return this.outlineList;
	}

	/** The heading of this outline with the same pure text; null when there is none. */
	public OutlineNode getMatchedOutlineNode(OutlineNode node, XmtTemplate template) {
		if (node == null)
			return null;
		String text = node.getPureText();
		for (OutlineNode n : this.outlineList) {
			if (text.equals(n.getPureText()))
				return n;
		}
		return null;
	}

	/** The outline read here holds headings only; there are no section nodes to take out. */
	public void removeSectionNodes() {
	}
}
