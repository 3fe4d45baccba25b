// Stand-in for net.obsavex.xbrl.core.XbrlSchema, a class of a library no registry serves; called members only.
// An XBRL taxonomy schema: besides what an XML schema keeps (target namespace, prefixes, imports, items), its
// concepts, role types and linkbase references as the callers set them; save() writes them as an XML schema.
package net.obsavex.xbrl.core;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import system.qizx.api.QName;
import system.qizx.util.NamespaceContext;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.xml.NameTable;
import system.xml.schema.XmlSchema;
import system.xml.schema.XmlSchemaElement;

public class XbrlSchema extends XmlSchema implements IXbrlDocument {
	private static final String XS = "http://www.w3.org/2001/XMLSchema";

	private final List<XbrlConcept> concepts = new ArrayList<XbrlConcept>();
	private final List<RoleType> roleTypes = new ArrayList<RoleType>();
	private final List<String> linkbaseRefs = new ArrayList<String>();
	private boolean modified;

	public XbrlSchema(String baseURI, NameTable nameTable) {
		setSourceURI(baseURI);
	}

	public XbrlSchema(String baseURI) {
		this(baseURI, null);
	}

	/**
	 * The schema's URI (its source URI).
	 */
	@Override
	public String getBaseURI() {
		return getSourceURI();
	}

	void addConcept(XbrlConcept concept) {
		concepts.add(concept);
		getItems().add(concept);
	}

	/**
	 * The global element declarations by name, this schema's concepts included.
	 */
	@Override
	public Map<QName, XmlSchemaElement> getElements() {
		Map<QName, XmlSchemaElement> elements = super.getElements();
		for (XbrlConcept c : concepts) {
			if (c.getName() != null && !elements.containsValue(c))
				elements.put(c.getQName(), c);
		}
		return elements;
	}

	/**
	 * The global concepts of this schema.
	 */
	List<XbrlConcept> getConcepts() {
		return concepts;
	}

	List<RoleType> getRoleTypes() {
		return roleTypes;
	}

	public RoleType createRoleType(String roleURI, String id) {
		return new RoleType(roleURI, id);
	}

	public void addRoleType(RoleType roleType) {
		roleTypes.add(roleType);
	}

	/**
	 * References the linkbase document (by its base URI) from this schema.
	 */
	public void addLinkbaseRef(XbrlDocument linkbase) {
		linkbaseRefs.add(linkbase.getBaseURI());
	}

	@Override
	public String getDocUri() {
		return getSourceURI();
	}

	@Override
	public boolean isModified() {
		return modified;
	}

	@Override
	public void setModified(boolean modified) {
		this.modified = modified;
	}

	/**
	 * The global concept of that name, or null.
	 */
	public XmlSchemaElement getElementByName(String name) {
		for (XbrlConcept c : concepts) {
			if (name != null && name.equals(c.getName()))
				return c;
		}
		return null;
	}

	@Override
	public void shrink() {
	}

	private static String prefixed(NamespaceContext ctx, QName name) {
		String prefix = ctx.getPrefix(name.getNamespaceURI());
		return prefix == null || prefix.length() == 0 ? name.getLocalPart() : prefix + ":" + name.getLocalPart();
	}

	/**
	 * Writes the schema: namespace bindings, imports, linkbase references, role types and the global concepts.
	 */
	@Override
	public void save(OutputStream out) throws IOException {
		XdmDocument doc = new XdmDocument();
		XdmElement root = doc.createElement("xs", "schema", XS);
		doc.appendChild(root);
		NamespaceContext namespaceContext = getNamespaceContext();
		for (int i = 0; i < namespaceContext.size(); i++)
			root.declareNamespace(namespaceContext.getPrefix(i), namespaceContext.getNamespaceURI(i));
		if (getTargetNamespace() != null)
			root.setAttribute("targetNamespace", getTargetNamespace());
		if (!linkbaseRefs.isEmpty() || !roleTypes.isEmpty()) {
			XdmElement appinfo = doc.createElement("xs", "appinfo", XS);
			XdmElement annotation = doc.createElement("xs", "annotation", XS);
			annotation.appendChild(appinfo);
			root.appendChild(annotation);
			for (String href : linkbaseRefs) {
				XdmElement ref = doc.createElement("link", "linkbaseRef", QNameConstants.LINK);
				ref.setAttribute("xlink", "type", XbrlDocument.XLINK, "simple");
				ref.setAttribute("xlink", "href", XbrlDocument.XLINK, href);
				appinfo.appendChild(ref);
			}
			for (RoleType rt : roleTypes) {
				XdmElement e = doc.createElement("link", "roleType", QNameConstants.LINK);
				e.setAttribute("roleURI", rt.getRoleURI());
				e.setAttribute("id", rt.getId());
				if (rt.getDefinitionText() != null) {
					XdmElement definition = doc.createElement("link", "definition", QNameConstants.LINK);
					definition.setInnerText(rt.getDefinitionText());
					e.appendChild(definition);
				}
				appinfo.appendChild(e);
			}
		}
		for (XbrlConcept c : concepts) {
			XdmElement e = doc.createElement("xs", "element", XS);
			e.setAttribute("name", c.getName());
			if (c.getId() != null)
				e.setAttribute("id", c.getId());
			if (c.getSchemaTypeName() != null)
				e.setAttribute("type", prefixed(namespaceContext, c.getSchemaTypeName()));
			if (c.getSubstitutionGroup() != null)
				e.setAttribute("substitutionGroup", prefixed(namespaceContext, c.getSubstitutionGroup()));
			if (c.getPeriodType() != null)
				e.setAttribute("xbrli", "periodType", QNameConstants.XBRLI, c.getPeriodType() == PeriodType.Instant ? "instant" : "duration");
			e.setAttribute("abstract", Boolean.toString(c.isAbstract()));
			root.appendChild(e);
		}
		doc.save(out);
	}
}
