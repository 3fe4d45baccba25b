// Stand-in for system.qizx.extensions.XmlHelper, a class of a library no registry serves; called members
// only.
package system.qizx.extensions;

import java.util.Map;

import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

public final class XmlHelper {

	private XmlHelper() {
	}

	/** Splits "prefix:local" into parts ("" as prefix when there is no colon). */
	public static void split(String prefixedName, PrefixLocalName parts) {
		int colon = prefixedName == null ? -1 : prefixedName.indexOf(':');
		parts.prefix = colon < 0 ? "" : prefixedName.substring(0, colon);
		parts.localName = prefixedName == null ? null : prefixedName.substring(colon + 1);
	}

	/**
	 * Removes, from the element and its descendants, namespace declarations that repeat a binding already
	 * in scope from the element's ancestors (or from an enclosing declaration inside the subtree).
	 */
	public static void removeRedundantNamespaceDecl(XdmElement element) {
		if (element == null)
			return;
		XdmElement parent = element.getParent();
		for (Map.Entry<String, String> d : element.getNamespaceDeclarations().entrySet()) {
			String inScope = parent == null ? (d.getKey().length() == 0 ? "" : null)
					: parent.getNamespaceOfPrefix(d.getKey());
			if (d.getValue().equals(inScope))
				element.removeAttributeNode(d.getKey().length() == 0 ? "xmlns" : "xmlns:" + d.getKey());
		}
		for (XdmNode n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof XdmElement)
				removeRedundantNamespaceDecl((XdmElement) n);
		}
	}
}
