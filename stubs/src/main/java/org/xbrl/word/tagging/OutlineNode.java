// Stand-in for org.xbrl.word.tagging.OutlineNode, a class of a library no registry serves; called members only.
package org.xbrl.word.tagging;

import java.util.ArrayList;
import java.util.List;

/**
 * A heading of a document outline: its text, outline level, list numbering, the paragraph it stands
 * for (its tag) and its place in the tree (parent and children).
 */
public class OutlineNode {
	private final OutlineNodeCollection nodes = new OutlineNodeCollection(this);
	private OutlineNode parentNode;
	private String text;
	private int outline = -1;
	private String listString;
	private String listFormat;
	private String numFormat;
	private Object tag;
	private String paragraphId;
	private String pageId;
	private boolean missing;
	private boolean end;
	private double order;

	public OutlineNode() {
	}

	public OutlineNode(String text, int outline, WdParagraph paragraph) {
		this.text = text;
		this.outline = outline;
		this.tag = paragraph;
	}

	public String getText() {
		return this.text;
	}

	public void setText(String text) {
		this.text = text;
	}

	/** The text without any white space. */
	public String getPureText() {
		return this.text != null ? this.text.replaceAll("[\\s\u3000]+", "") : "";
	}

	/** The outline level (0 based); -1 when unknown. */
	public int getOutline() {
		return this.outline;
	}

	public void setOutline(int outline) {
		this.outline = outline;
	}

	/** The outline level when known, else the depth below the root (0 for a top heading). */
	public int getEffectiveLevel() {
		if (this.outline >= 0)
			return this.outline;
		int depth = -1;
		for (OutlineNode n = this.parentNode; n != null; n = n.parentNode)
			depth++;
		return Math.max(depth, 0);
	}

	public String getListString() {
		return this.listString;
	}

	/**
	 * Sets the list number text (e.g. "三、"); with updateFormat also the number kind ("一" Chinese,
	 * "1" digits, "a"/"A" letters) and the list format (the text with its number shown as that kind).
	 */
	public void setListString(String listString, boolean updateFormat) {
		this.listString = listString;
		if (!updateFormat)
			return;
		String s = listString != null ? listString.trim() : "";
		StringBuilder format = new StringBuilder();
		String kind = null;
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			String k = kindOf(ch);
			if (k == null) {
				format.append(ch);
				continue;
			}
			if (kind == null)
				kind = k;
			int j = i;
			while (j + 1 < s.length() && k.equals(kindOf(s.charAt(j + 1))))
				j++;
			format.append(k);
			i = j;
		}
		this.numFormat = kind != null ? kind : "";
		this.listFormat = format.toString();
	}

	private static String kindOf(char ch) {
		if (ch >= '0' && ch <= '9' || ch >= '０' && ch <= '９')
			return "1";
		if ("零〇一二三四五六七八九十百".indexOf(ch) >= 0)
			return "一";
		if (ch >= 'a' && ch <= 'z')
			return "a";
		if (ch >= 'A' && ch <= 'Z')
			return "A";
		return null;
	}

	/** The list text with its number shown as its kind (e.g. "（一）", "1."); null when no list text was set. */
	public String getListFormat() {
		return this.listFormat;
	}

	/** The kind of the list number: "一", "1", "a" or "A"; null when no list text was set. */
	public String getNumFormat() {
		return this.numFormat;
	}

	/** The object the node stands for, usually its paragraph. */
	public Object getTag() {
		return this.tag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	/** The paragraph of the heading; null when the node stands for none. */
	public WdParagraph getParagraph() {
		return this.tag instanceof WdParagraph ? (WdParagraph) this.tag : null;
	}

	public WdParagraph getActiveParagraph() {
		return getParagraph();
	}

	public String getParagraphId() {
		return this.paragraphId;
	}

	public void setParagraphId(String paragraphId) {
		this.paragraphId = paragraphId;
	}

	public String getPageId() {
		return this.pageId;
	}

	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	public boolean isMissing() {
		return this.missing;
	}

	public void setMissing(boolean missing) {
		this.missing = missing;
	}

	public boolean isEnd() {
		return this.end;
	}

	public double getOrder() {
		return this.order;
	}

	public void setOrder(double order) {
		this.order = order;
	}

	/** The document order of the heading's paragraph; -1 without one. The flag renumbers first. */
	public int getDocumentOrder(boolean renumber) {
		WdParagraph p = getParagraph();
		return p != null ? p.getDocumentOrder(renumber) : -1;
	}

	// ---- tree ----

	public OutlineNode getParentNode() {
		return this.parentNode;
	}

	void setParentNode(OutlineNode parentNode) {
		this.parentNode = parentNode;
	}

	public OutlineNodeCollection getNodes() {
		return this.nodes;
	}

	public boolean hasChildren() {
		return !this.nodes.isEmpty();
	}

	public void removeAt(int index) {
		OutlineNode node = this.nodes.remove(index);
		if (node != null && node.parentNode == this)
			node.parentNode = null;
	}

	/** The ancestor right below the root (this node when it is a top heading). */
	public OutlineNode getTopLevel() {
		OutlineNode n = this;
		while (n.parentNode != null && !(n.parentNode instanceof OutlineRootNode))
			n = n.parentNode;
		return n;
	}

	/** The next node in document order: first child, else next sibling of this node or an ancestor. */
	public OutlineNode getNextNode() {
		if (hasChildren())
			return this.nodes.get(0);
		for (OutlineNode n = this; n.parentNode != null; n = n.parentNode) {
			OutlineNodeCollection siblings = n.parentNode.nodes;
			int i = siblings.indexOf(n);
			if (i >= 0 && i + 1 < siblings.size())
				return siblings.get(i + 1);
		}
		return null;
	}

	/** The texts from the top heading down to this one, joined by "/". */
	public String getFullHeader() {
		List<String> parts = new ArrayList<String>();
		for (OutlineNode n = this; n != null && !(n instanceof OutlineRootNode); n = n.parentNode)
			parts.add(0, n.getText() != null ? n.getText() : "");
		return String.join("/", parts);
	}

	/** True when a heading above this one has the text in it. */
	public boolean isDecedantOf(String text) {
		for (OutlineNode n = this.parentNode; n != null; n = n.parentNode) {
			if (n.getPureText().contains(text))
				return true;
		}
		return false;
	}

	/**
	 * The tables after the heading's paragraph up to the next heading: the next heading of any level,
	 * or with inChildren the next one that is not below this heading.
	 */
	public WdTable[] getTables(boolean inChildren) {
		List<WdTable> tables = new ArrayList<WdTable>();
		WdParagraph p = getParagraph();
		WordDocument doc = p != null ? p.getOwnerDocument() : null;
		if (doc == null)
			return new WdTable[0];
		OutlineNode next = getNextNode();
		if (inChildren) {
			next = null;
			for (OutlineNode n = this; n.parentNode != null && next == null; n = n.parentNode) {
				OutlineNodeCollection siblings = n.parentNode.nodes;
				int i = siblings.indexOf(n);
				if (i >= 0 && i + 1 < siblings.size())
					next = siblings.get(i + 1);
			}
		}
		int from = p.getDocumentOrder();
		int to = next != null && next.getParagraph() != null ? next.getParagraph().getDocumentOrder()
				: Integer.MAX_VALUE;
		for (TopVisualElement e : doc.getTopVisualElements()) {
			int order = e.getDocumentOrder();
			if (e instanceof WdTable && order > from && order < to)
				tables.add((WdTable) e);
		}
		return tables.toArray(new WdTable[tables.size()]);
	}

	@Override
	public String toString() {
		return this.text;
	}
}
