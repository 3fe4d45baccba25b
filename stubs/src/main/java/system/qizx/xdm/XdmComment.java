// Stand-in for system.qizx.xdm.XdmComment, a class of a library no registry serves; called members only.
// A comment node; its text is the comment's content.
package system.qizx.xdm;

import system.qizx.api.XdmNodeType;

public class XdmComment extends XdmValueNode {

	private static final long serialVersionUID = 1L;

	public XdmComment(XdmDocument ownerDocument, String value) {
		super(ownerDocument, value);
	}

	@Override
	public XdmNodeType getNodeType() {
		return XdmNodeType.Comment;
	}

	@Override
	public int getNodeNature() {
		return COMMENT;
	}

	@Override
	void appendText(StringBuilder sb) {
		// comments are not part of an element's text
	}

	@Override
	public void setInnerText(String text) {
		value = text == null ? "" : text;
		changed();
	}

	@Override
	XdmNode copyTo(XdmDocument doc, boolean deep) {
		return new XdmComment(doc, value);
	}
}
