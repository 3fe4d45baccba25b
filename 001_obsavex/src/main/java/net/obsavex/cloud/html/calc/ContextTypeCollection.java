/*
 * Container of type definitions, looked up by their name attribute. The name-to-definition map is
 * built from the child elements on the first lookup and reused afterwards.
 */
package net.obsavex.cloud.html.calc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

public class ContextTypeCollection extends XdmElement {

	private static final long serialVersionUID = 1L;
	private Map<String, TypeDefinition> contextDefinitions;

	public ContextTypeCollection(String prefix, String localName,
			String namespaceURI, XdmDocument ownerDoc) {
		super(prefix, localName, namespaceURI, ownerDoc);
	}
	
	public TypeDefinition getContextType(String id) {
		// Built once, so children added later are not indexed. With duplicate names the later
		// child wins, and types without a name are skipped.
		if (this.contextDefinitions == null) {
			this.contextDefinitions = new ConcurrentHashMap<String, TypeDefinition>();
			for (XdmNode child = this.getFirstChild(); child != null; child = child
					.getNextSibling()) {
				if (child instanceof TypeDefinition) {
					TypeDefinition contextType = (TypeDefinition) child;
					String key = contextType.getTypeName();
					if (key != null)
						this.contextDefinitions.put(key, contextType);
				}
			}
		}
		// ConcurrentHashMap rejects a null key, so a null id returns null without a lookup.
		return id != null ? contextDefinitions.get(id) : null;
	}
}
