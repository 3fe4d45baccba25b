// Stand-in for net.obsavex.xbrl.core.XbrlInstance, a class of a library no registry serves; called members only.
// The xbrli:xbrl element: its facts, contexts and units are its children, so adding or removing a child adds
// or removes them.
package net.obsavex.xbrl.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import system.qizx.api.QName;
import system.qizx.xdm.XQName;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

public class XbrlInstance extends XdmElement {
	private static final long serialVersionUID = 1L;

	private transient TaxonomySet ownerDTS;

	public XbrlInstance(String prefix, String localName, String namespaceURI, XdmDocument ownerDoc) {
		super(prefix, localName, namespaceURI, ownerDoc);
	}

	@Override
	public XbrlDocument getOwnerDocument() {
		XdmDocument doc = super.getOwnerDocument();
		return doc instanceof XbrlDocument ? (XbrlDocument) doc : null;
	}

	public String getBaseURI() {
		XdmDocument doc = super.getOwnerDocument();
		return doc != null ? doc.getBaseURI() : null;
	}

	/**
	 * The DTS set on the instance, else the one set on its document.
	 */
	public TaxonomySet getOwnerDTS() {
		if (ownerDTS == null && getOwnerDocument() != null)
			return getOwnerDocument().getSchemas();
		return ownerDTS;
	}

	public void setOwnerDTS(TaxonomySet ownerDTS) {
		this.ownerDTS = ownerDTS;
	}

	public List<Context> getContexts() {
		List<Context> list = new ArrayList<Context>();
		for (XdmNode n = getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Context)
				list.add((Context) n);
		}
		return list;
	}

	public List<Unit> getUnits() {
		List<Unit> list = new ArrayList<Unit>();
		for (XdmNode n = getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Unit)
				list.add((Unit) n);
		}
		return list;
	}

	public Context getContext(String id) {
		if (id == null)
			return null;
		for (XdmNode n = getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Context && id.equals(((Context) n).getId()))
				return (Context) n;
		}
		return null;
	}

	public Unit getUnit(String id) {
		if (id == null)
			return null;
		for (XdmNode n = getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Unit && id.equals(((Unit) n).getId()))
				return (Unit) n;
		}
		return null;
	}

	/**
	 * The first top-level fact, or null.
	 */
	public Fact getFirstFact() {
		for (XdmNode n = getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Fact)
				return (Fact) n;
		}
		return null;
	}

	/**
	 * Facts by element name, in document order; deep adds the facts inside tuples.
	 */
	@SuppressWarnings("unchecked")
	public <K extends QName> Map<K, List<Fact>> getAllFacts(boolean deep) {
		// the keys are the facts' element names, which are IQName instances
		Map<QName, List<Fact>> map = new LinkedHashMap<QName, List<Fact>>();
		collectFacts(this, deep, map);
		return (Map<K, List<Fact>>) (Map<?, ?>) map;
	}

	/**
	 * As getAllFacts.
	 */
	public <K extends QName> Map<K, List<Fact>> getFacts(boolean deep) {
		return getAllFacts(deep);
	}

	private static void collectFacts(XdmNode parent, boolean deep, Map<QName, List<Fact>> map) {
		for (XdmNode n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Fact) {
				Fact fact = (Fact) n;
				List<Fact> list = map.get(fact.getNodeName());
				if (list == null) {
					list = new ArrayList<Fact>();
					map.put(fact.getNodeName(), list);
				}
				list.add(fact);
				if (deep)
					collectFacts(fact, true, map);
			}
		}
	}

	/**
	 * The items (tuples' children included) grouped by their context; items without a known context are left out.
	 */
	public Map<Context, List<Fact>> getAllItemsGroupByContext() {
		Map<Context, List<Fact>> map = new LinkedHashMap<Context, List<Fact>>();
		for (List<Fact> facts : this.<QName>getAllFacts(true).values()) {
			for (Fact fact : facts) {
				if (fact.isTuple())
					continue;
				Context context = fact.getContext();
				if (context == null)
					continue;
				List<Fact> list = map.get(context);
				if (list == null) {
					list = new ArrayList<Fact>();
					map.put(context, list);
				}
				list.add(fact);
			}
		}
		return map;
	}

	/**
	 * A new fact of this instance's document with that element name (not yet in the tree), its concept taken
	 * from the DTS.
	 */
	public Fact createFact(QName name) {
		String prefix = name instanceof XQName ? ((XQName) name).getPrefix() : getPrefixOfNamespace(name.getNamespaceURI());
		if (prefix == null) {
			prefix = "ns" + (getNamespaceDeclarations().size() + 1);
			declareNamespace(prefix, name.getNamespaceURI());
		}
		Fact fact = new Fact(prefix, name.getLocalPart(), name.getNamespaceURI(), super.getOwnerDocument());
		TaxonomySet dts = getOwnerDTS();
		if (dts != null)
			fact.setConcept(dts.getConcept(name));
		return fact;
	}

	/**
	 * A new link:schemaRef to href (not yet in the tree).
	 */
	public SchemaRef createSchemaRef(String href) {
		SchemaRef ref = new SchemaRef("link", "schemaRef", QNameConstants.LINK, super.getOwnerDocument());
		ref.setAttribute("xlink", "type", XbrlDocument.XLINK, "simple");
		ref.setAttribute("xlink", "href", XbrlDocument.XLINK, href);
		return ref;
	}

	/**
	 * Namespace declarations are not kept as nodes here; null.
	 */
	public XdmNode getFirstNS() {
		return null;
	}

	public String getNamespacePrefix(String namespaceURI) {
		return getPrefixOfNamespace(namespaceURI);
	}

	/**
	 * Removes the attribute of that local name and namespace; for the xmlns namespace, the declaration of that
	 * prefix.
	 */
	public void removeAttributeNode(String localName, String namespaceURI) {
		if ("http://www.w3.org/2000/xmlns/".equals(namespaceURI))
			removeAttributeNode("xmlns:" + localName);
		else
			setAttribute("", localName, namespaceURI, null);
	}
}
