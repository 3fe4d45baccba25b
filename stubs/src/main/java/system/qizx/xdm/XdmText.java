// Stand-in for the text node of system.qizx.xdm (library no registry serves); used by XdmNode and
// XdmDocument.createTextNode.
package system.qizx.xdm;

import system.qizx.api.XdmNodeType;

public class XdmText extends XdmValueNode {

	private static final long serialVersionUID = 1L;

	public XdmText(XdmDocument ownerDocument, String value) {
		super(ownerDocument, value);
	}

	@Override
	public XdmNodeType getNodeType() {
		return XdmNodeType.Text;
	}

	@Override
	public int getNodeNature() {
		return TEXT;
	}

	@Override
	void appendText(StringBuilder sb) {
		sb.append(value);
	}

	@Override
	XdmNode copyTo(XdmDocument doc, boolean deep) {
		return new XdmText(doc, value);
	}
}
