// Stand-in for system.qizx.xdm.XdmAttribute, a class of a library no registry serves; called members only.
// An attribute of an element: name (prefix, local name, namespace) and value.
package system.qizx.xdm;

import system.qizx.api.XdmNodeType;

public class XdmAttribute extends XdmNamedNode {

	private static final long serialVersionUID = 1L;

	String value;

	public XdmAttribute(String prefix, String localName, String namespaceURI, String value, XdmDocument ownerDocument) {
		super(prefix, localName, namespaceURI, ownerDocument);
		this.value = value == null ? "" : value;
	}

	@Override
	public XdmNodeType getNodeType() {
		return XdmNodeType.Attribute;
	}

	@Override
	public int getNodeNature() {
		return ATTRIBUTE;
	}

	@Override
	void appendText(StringBuilder sb) {
		sb.append(value);
	}

	@Override
	public String getInnerText() {
		return value;
	}

	@Override
	XdmNode copyTo(XdmDocument doc, boolean deep) {
		return new XdmAttribute(prefix, localName, namespaceURI, value, doc);
	}
}
