// Stand-in for system.xml.schema.XmlSchema, a class of a library no registry serves; called members only.
// A schema document's object model (plain: keeps what is set and read back): target namespace, prefixes, imports, items and
// global elements.
package system.xml.schema;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import system.qizx.api.QName;
import system.qizx.util.NamespaceContext;

public class XmlSchema extends XmlSchemaObject {

	private String sourceURI;
	private String targetNamespace;
	private final NamespaceContext namespaceContext = new NamespaceContext();
	private final List<XmlSchemaExternal> externals = new ArrayList<XmlSchemaExternal>();
	private final List<XmlSchemaObject> items = new ArrayList<XmlSchemaObject>();
	private final Map<QName, XmlSchemaElement> elements = new LinkedHashMap<QName, XmlSchemaElement>();

	/** The URI the schema document was read from. */
	public String getSourceURI() {
		return sourceURI;
	}

	public void setSourceURI(String sourceURI) {
		this.sourceURI = sourceURI;
	}

	public String getTargetNamespace() {
		return targetNamespace;
	}

	public void setTargetNamespace(String targetNamespace) {
		this.targetNamespace = targetNamespace;
	}

	/** The prefixes declared in the schema document (live). */
	public NamespaceContext getNamespaceContext() {
		return namespaceContext;
	}

	/** A prefix declared for the namespace, or null. */
	public String getPrefixOfNamespace(String namespaceURI) {
		return namespaceContext.getPrefix(namespaceURI);
	}

	/** Imports, includes and redefines (live list). */
	public List<XmlSchemaExternal> getExternals() {
		return externals;
	}

	/** The top-level objects (live list). */
	public List<XmlSchemaObject> getItems() {
		return items;
	}

	/** The global element declarations by name (live map). */
	public Map<QName, XmlSchemaElement> getElements() {
		return elements;
	}

	public void setElementFormDefault(XmlSchemaForm elementFormDefault) {
	}

	public void setAttributeFormDefault(XmlSchemaForm attributeFormDefault) {
	}
}
