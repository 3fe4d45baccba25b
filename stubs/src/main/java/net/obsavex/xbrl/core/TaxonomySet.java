// Stand-in for net.obsavex.xbrl.core.TaxonomySet, a class of a library no registry serves; called members only.
// A DTS: its documents (schemas and linkbases), the concepts of its schemas, its relationship sets and role
// types. Concepts are found by name in the schemas' global declarations.
package net.obsavex.xbrl.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import system.qizx.api.QName;
import system.xml.schema.XmlSchema;
import system.xml.schema.XmlSchemaImport;

public class TaxonomySet {
	private String entryFile;
	private final List<IXbrlDocument> documents = new ArrayList<IXbrlDocument>();
	private final List<RelationshipSet> labelRelationships = new ArrayList<RelationshipSet>();
	private final List<RelationshipSet> presentationRelationships = new ArrayList<RelationshipSet>();
	private final List<RelationshipSet> definitionRelationships = new ArrayList<RelationshipSet>();
	private final List<RelationshipSet> calculationRelationships = new ArrayList<RelationshipSet>();
	private final List<RelationshipSet> genericRelationships = new ArrayList<RelationshipSet>();
	private HandlerContext handlerContext;
	private final Map<String, Object> properties = new HashMap<String, Object>();

	public String getEntryFile() {
		return entryFile;
	}

	void setEntryFile(String entryFile) {
		this.entryFile = entryFile;
	}

	void addDocument(IXbrlDocument document) {
		documents.add(document);
	}

	public IXbrlDocument[] getDocuments() {
		return documents.toArray(new IXbrlDocument[documents.size()]);
	}

	/**
	 * No base DTS is kept; null.
	 */
	public TaxonomySet getBaseTaxonomySet() {
		return null;
	}

	/**
	 * The document with that base URI, or null.
	 */
	public IXbrlDocument getDocument(String uri) {
		if (uri == null)
			return null;
		for (IXbrlDocument doc : documents) {
			if (uri.equals(doc.getBaseURI()))
				return doc;
		}
		return null;
	}

	private List<XbrlSchema> schemas() {
		List<XbrlSchema> list = new ArrayList<XbrlSchema>();
		for (IXbrlDocument doc : documents) {
			if (doc instanceof XbrlSchema)
				list.add((XbrlSchema) doc);
		}
		return list;
	}

	public XmlSchema[] getSchemas() {
		List<XbrlSchema> list = schemas();
		return list.toArray(new XmlSchema[list.size()]);
	}

	/**
	 * The schemas with that target namespace.
	 */
	public XmlSchema[] getSchemas(String targetNamespace) {
		List<XmlSchema> list = new ArrayList<XmlSchema>();
		for (XbrlSchema schema : schemas()) {
			if (targetNamespace != null && targetNamespace.equals(schema.getTargetNamespace()))
				list.add(schema);
		}
		return list.toArray(new XmlSchema[list.size()]);
	}

	/**
	 * Adds to the schema an import of the namespace from that location (once).
	 */
	public void importCoreSchema(XbrlSchema schema, String namespaceURI, String location) {
		for (Object external : schema.getExternals()) {
			if (external instanceof XmlSchemaImport && namespaceURI.equals(((XmlSchemaImport) external).getNamespace()))
				return;
		}
		XmlSchemaImport xmlSchemaImport = new XmlSchemaImport(schema);
		xmlSchemaImport.setNamespace(namespaceURI);
		xmlSchemaImport.setSchemaLocation(location);
		schema.getExternals().add(xmlSchemaImport);
		schema.setModified(true);
	}

	/**
	 * The schema with that target namespace, or null.
	 */
	public XbrlSchema getSchema(String targetNamespace) {
		for (XbrlSchema schema : schemas()) {
			if (targetNamespace != null && targetNamespace.equals(schema.getTargetNamespace()))
				return schema;
		}
		return null;
	}

	public XbrlConcept getConcept(QName name) {
		if (name == null)
			return null;
		for (XbrlSchema schema : schemas()) {
			for (XbrlConcept c : schema.getConcepts()) {
				if (name.equals(c.getQName()))
					return c;
			}
		}
		return null;
	}

	/**
	 * By prefixed name ("prefix:name"), the prefix as the schemas bind it.
	 */
	public XbrlConcept getConcept(String prefixedName) {
		if (prefixedName == null)
			return null;
		for (XbrlSchema schema : schemas()) {
			for (XbrlConcept c : schema.getConcepts()) {
				if (prefixedName.equals(c.getPrefixedName()))
					return c;
			}
		}
		return null;
	}

	/**
	 * The target namespace of the schema whose target prefix that is, or null.
	 */
	public String getNamespaceOfPrefix(String prefix) {
		for (XbrlSchema schema : schemas()) {
			String ns = schema.getTargetNamespace();
			if (ns != null && prefix != null && prefix.equals(schema.getNamespaceContext().getPrefix(ns)))
				return ns;
		}
		return null;
	}

	/**
	 * As getNamespaceOfPrefix.
	 */
	public String getTargetNamespace(String prefix) {
		return getNamespaceOfPrefix(prefix);
	}

	/**
	 * The global concepts by name.
	 */
	public Map<QName, XbrlConcept> globalElements() {
		Map<QName, XbrlConcept> map = new LinkedHashMap<QName, XbrlConcept>();
		for (XbrlSchema schema : schemas()) {
			for (XbrlConcept c : schema.getConcepts())
				map.put(c.getQName(), c);
		}
		return map;
	}

	/**
	 * Type declarations are not kept here; empty.
	 */
	public Map<QName, Object> globalTypes() {
		return new LinkedHashMap<QName, Object>();
	}

	/**
	 * Role types by role URI.
	 */
	public RoleTypeMap getRoleTypes() {
		Map<String, List<RoleType>> found = new LinkedHashMap<String, List<RoleType>>();
		for (XbrlSchema schema : schemas()) {
			for (RoleType rt : schema.getRoleTypes()) {
				List<RoleType> list = found.get(rt.getRoleURI());
				if (list == null) {
					list = new ArrayList<RoleType>();
					found.put(rt.getRoleURI(), list);
				}
				list.add(rt);
			}
		}
		RoleTypeMap map = new RoleTypeMap();
		for (Map.Entry<String, List<RoleType>> e : found.entrySet())
			map.put(e.getKey(), e.getValue().toArray(new RoleType[e.getValue().size()]));
		return map;
	}

	public List<RelationshipSet> getLabelRelationships() {
		return labelRelationships;
	}

	public List<RelationshipSet> getPresentationRelationships() {
		return presentationRelationships;
	}

	public RelationshipSet getPresentationRelationships(String roleURI) {
		return byRole(presentationRelationships, roleURI);
	}

	public List<RelationshipSet> getDefinitionRelationships() {
		return definitionRelationships;
	}

	public RelationshipSet getDefinitionRelationships(String roleURI) {
		return byRole(definitionRelationships, roleURI);
	}

	public List<RelationshipSet> getCalculationRelationships() {
		return calculationRelationships;
	}

	public List<RelationshipSet> getGenericRelationships() {
		return genericRelationships;
	}

	/**
	 * The relationship set of that link element (presentation, calculation, definition or label link) and
	 * role, or null.
	 */
	public RelationshipSet getRelationshipSet(QName linkName, String roleURI) {
		if (QNameConstants.presentationLink.equals(linkName))
			return byRole(presentationRelationships, roleURI);
		if (QNameConstants.calculationLink.equals(linkName))
			return byRole(calculationRelationships, roleURI);
		if (QNameConstants.definitionLink.equals(linkName))
			return byRole(definitionRelationships, roleURI);
		if (QNameConstants.labelLink.equals(linkName))
			return byRole(labelRelationships, roleURI);
		return byRole(genericRelationships, roleURI);
	}

	private static RelationshipSet byRole(List<RelationshipSet> sets, String roleURI) {
		for (RelationshipSet rs : sets) {
			if (roleURI != null && roleURI.equals(rs.getRoleURI()))
				return rs;
		}
		return null;
	}

	/**
	 * Arcrole types are not kept here; empty.
	 */
	public ArcroleTypeMap getArcroleTypes() {
		return new ArcroleTypeMap();
	}

	public HandlerContext getHandlerContext() {
		return handlerContext;
	}

	public void setHandlerContext(HandlerContext handlerContext) {
		this.handlerContext = handlerContext;
	}

	/**
	 * No process is kept with the DTS; null.
	 */
	public ProcessContext getProcessContext() {
		return null;
	}

	/**
	 * No formula linkbases are kept here; false.
	 */
	public boolean hasFormula() {
		return false;
	}

	public Object getProperty(String name) {
		return properties.get(name);
	}

	public void setProperty(String name, Object value) {
		properties.put(name, value);
	}

	public void setTag(Object tag) {
	}
}
