// Stand-in for system.qizx.api.XdmNodeType, a class of a library no registry serves; called members only.
// The kinds of node in the XML data model.
package system.qizx.api;

public enum XdmNodeType {
	Document, Element, Attribute, Namespace, ProcessingInstruction, Comment, Text
}
