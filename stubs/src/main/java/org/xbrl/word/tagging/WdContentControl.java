// Stand-in for org.xbrl.word.tagging.WdContentControl, a class of a library no registry serves; called members only.
package org.xbrl.word.tagging;

import java.util.List;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

/** A content control (w:sdt): its tag and id in w:sdtPr, its content in w:sdtContent. */
public class WdContentControl extends XdmElement implements IWordControl, IContentControl {
	private static final long serialVersionUID = 1L;

	public WdContentControl(String prefix, String localName, String namespaceURI, XdmDocument ownerDoc) {
		super(prefix, localName, namespaceURI, ownerDoc);
	}

	/** Puts the element into a new content control with the tag (and alias, when given), at its place. */
	static WdContentControl wrap(XdmElement element, String tag, String alias) {
		WordDocument doc = WordDocument.wordDocumentOf(element);
		if (doc == null || element.getParentNode() == null)
			return null;
		WdContentControl cc = doc.createContentControl(tag);
		if (alias != null) {
			XdmElement pr = WordDocument.ensureChild(cc, "sdtPr", true);
			WordDocument.ensureChild(pr, "alias", true).setAttribute(WordDocument.val, alias);
		}
		element.getParentNode().insertBefore(cc, element);
		cc.getContent().appendChild(element);
		return cc;
	}

	/** The w:tag value; null when there is none. */
	@Override
	public String getTag() {
		XdmElement pr = WordDocument.child(this, "sdtPr");
		return pr != null ? WordDocument.wVal(pr, "tag") : null;
	}

	@Override
	public void setTag(String tag) {
		XdmElement pr = WordDocument.ensureChild(this, "sdtPr", true);
		WordDocument.ensureChild(pr, "tag", false).setAttribute(WordDocument.val, tag);
	}

	/** The tag the control was made for; the tag itself here. */
	public String getSourceTag() {
		return getTag();
	}

	/** The w:id value; null when there is none. */
	public String getId() {
		XdmElement pr = WordDocument.child(this, "sdtPr");
		return pr != null ? WordDocument.wVal(pr, "id") : null;
	}

	/** True when the control shows its placeholder text (w:showingPlcHdr). */
	public boolean isShowingPlcHdr() {
		XdmElement pr = WordDocument.child(this, "sdtPr");
		if (pr == null || WordDocument.child(pr, "showingPlcHdr") == null)
			return false;
		String v = WordDocument.wVal(pr, "showingPlcHdr");
		return v == null || "1".equals(v) || "true".equals(v) || "on".equals(v);
	}

	/** Sets the w:id; null removes it. */
	public void setId(String id) {
		XdmElement pr = WordDocument.child(this, "sdtPr");
		if (id == null) {
			XdmElement e = pr != null ? WordDocument.child(pr, "id") : null;
			if (e != null)
				pr.removeChild(e);
			return;
		}
		pr = WordDocument.ensureChild(this, "sdtPr", true);
		WordDocument.ensureChild(pr, "id", false).setAttribute(WordDocument.val, id);
	}

	/** The w:sdtContent element; null when there is none. */
	public XdmElement getContent() {
		return WordDocument.child(this, "sdtContent");
	}

	/** The text of the content's runs. */
	@Override
	public String text() {
		XdmElement content = getContent();
		return content != null ? WordDocument.wordText(content) : "";
	}

	/** The text of the content, HTML-escaped, line breaks as br. */
	public String toHtml() {
		String s = text();
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			switch (ch) {
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '&':
				sb.append("&amp;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\n':
				sb.append("<br/>");
				break;
			default:
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	public WdRange getRange() {
		return new WdRange(getContent());
	}

	/** True when the control is in its document's tree. */
	public boolean isRooted() {
		XdmNode n = this;
		while (n.getParentNode() != null)
			n = n.getParentNode();
		return n == super.getOwnerDocument();
	}

	public boolean isDecedantOf(WdTable table) {
		return table != null && table.contains(this);
	}

	/** The cell the control is in; null when it is in none. */
	public WdCell getControlCell() {
		return WordDocument.ancestor(this, WdCell.class);
	}

	@Override
	public WdCell getTargetCell() {
		return getControlCell();
	}

	@Override
	public WdTable getOwnerTable() {
		return WordDocument.ancestor(this, WdTable.class);
	}

	@Override
	public XdmElement getDom() {
		return this;
	}

	@Override
	public WordDocument getOwnerDocument() {
		XdmDocument doc = super.getOwnerDocument();
		return doc instanceof WordDocument ? (WordDocument) doc : null;
	}

	/** The content control the control is in; null when it is in none. */
	@Override
	public WdContentControl getParentControl() {
		return WordDocument.ancestor(this, WdContentControl.class);
	}

	/** The first control with that tag inside this one; null when there is none. */
	@Override
	public WdContentControl findContentControl(String tag) {
		List<WdContentControl> list = WordDocument.descendants(this, WdContentControl.class);
		for (WdContentControl cc : list) {
			if (tag != null && tag.equals(cc.getTag()))
				return cc;
		}
		return null;
	}
}
