// Shared base (package-private, no type of the library) of the stand-ins XdmElement and XdmAttribute: a node with a
// name (prefix, local name, namespace).
package system.qizx.xdm;

import system.qizx.api.QName;

abstract class XdmNamedNode extends XdmNode {

	private static final long serialVersionUID = 1L;

	final String prefix;
	final String localName;
	final String namespaceURI;
	private transient QName nodeName;

	XdmNamedNode(String prefix, String localName, String namespaceURI, XdmDocument ownerDocument) {
		super(ownerDocument);
		this.prefix = prefix == null ? "" : prefix;
		this.localName = localName;
		this.namespaceURI = namespaceURI == null ? "" : namespaceURI;
	}

	@Override
	public QName getNodeName() {
		if (nodeName == null)
			nodeName = IQName.get(namespaceURI, localName);
		return nodeName;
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
}
