// Stand-in for system.qizx.xdm.XdmNamespaceManager, a class of a library no registry serves; called members
// only. A namespace context filled with the bindings in scope at a node (for a document, its root element).
package system.qizx.xdm;

import system.qizx.util.NamespaceContext;

public class XdmNamespaceManager extends NamespaceContext {

	public XdmNamespaceManager(XdmNode node) {
		XdmNode n = node instanceof XdmDocument ? ((XdmDocument) node).getDocumentElement() : node;
		if (n instanceof XdmAttribute)
			n = n.getParent();
		if (n instanceof XdmElement)
			((XdmElement) n).addInScopeNamespacesTo(this);
	}
}
