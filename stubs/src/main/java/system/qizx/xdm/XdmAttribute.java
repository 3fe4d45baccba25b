// Stand-in for system.qizx.xdm.XdmAttribute, a class of a library no registry serves; called members only.
// An attribute of an element: name (prefix, local name, namespace) and value.
package system.qizx.xdm;

import system.qizx.api.QName;
import system.qizx.api.XdmNodeType;

public class XdmAttribute extends XdmNode {

	private static final long serialVersionUID = 1L;

	final String prefix;
	final String localName;
	final String namespaceURI;
	String value;

	public XdmAttribute(String prefix, String localName, String namespaceURI, String value, XdmDocument ownerDocument) {
		super(ownerDocument);
		this.prefix = prefix == null ? "" : prefix;
		this.localName = localName;
		this.namespaceURI = namespaceURI == null ? "" : namespaceURI;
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
	public QName getNodeName() {
		return IQName.get(namespaceURI, localName);
	}

	@Override
	public String getLocalName() {
		return localName;
	}

	@Override
	public String getPrefix() {
		return prefix;
	}

	@Override
	public String getNamespaceURI() {
		return namespaceURI;
	}

	/** prefix:local, or the local name when there is no prefix. */
	public String getPrefixedName() {
		return prefix.length() == 0 ? localName : prefix + ":" + localName;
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
	public String getStringValue() {
		return value;
	}

	@Override
	public String getString() {
		return value;
	}

	@Override
	XdmNode copyTo(XdmDocument doc, boolean deep) {
		return new XdmAttribute(prefix, localName, namespaceURI, value, doc);
	}
}
