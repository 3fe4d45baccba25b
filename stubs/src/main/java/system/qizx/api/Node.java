// Stand-in for system.qizx.api.Node, a class of a library no registry serves; called members only.
// A node of the XML data model (implemented by system.qizx.xdm.XdmNode).
package system.qizx.api;

public interface Node extends Item {

	int DOCUMENT = 1;
	int ELEMENT = 2;
	int ATTRIBUTE = 3;
	int NAMESPACE = 4;
	int PROCESSING_INSTRUCTION = 5;
	int COMMENT = 6;
	int TEXT = 7;

	/** One of the constants above. */
	int getNodeNature();

	XdmNodeType getNodeType();

	/** The name of an element or attribute, else null. */
	QName getNodeName();

	String getLocalName();

	String getNamespaceURI();

	/** The string value of the node (text content of elements and documents). */
	String getString();

	/** As getString(). */
	String getStringValue();
}
