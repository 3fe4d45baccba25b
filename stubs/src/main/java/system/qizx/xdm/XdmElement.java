// Stand-in for system.qizx.xdm.XdmElement, a class of a library no registry serves; called members only.
// An element: name, attributes, namespace declarations and children. Subclasses are made by
// XdmDocument.createElement, which the parser calls for every element.
package system.qizx.xdm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import system.qizx.api.DataModelException;
import system.qizx.api.EvaluationException;
import system.qizx.api.IXdmSchemaInfo;
import system.qizx.api.QName;
import system.qizx.api.XdmNodeType;
import system.qizx.util.NamespaceContext;

public class XdmElement extends XdmNamedNode {

	private static final long serialVersionUID = 1L;

	static final String XML_NS = "http://www.w3.org/XML/1998/namespace";
	static final String XMLNS_NS = "http://www.w3.org/2000/xmlns/";

	final List<XdmAttribute> attributes = new ArrayList<XdmAttribute>(4);
	/** Namespace declarations made on this element: prefix ("" for the default namespace) to URI. */
	final Map<String, String> namespaces = new LinkedHashMap<String, String>(2);

	public XdmElement(String prefix, String localName, String namespaceURI, XdmDocument ownerDoc) {
		super(prefix, localName, namespaceURI, ownerDoc);
	}

	@Override
	public XdmNodeType getNodeType() {
		return XdmNodeType.Element;
	}

	@Override
	public int getNodeNature() {
		return ELEMENT;
	}

	@Override
	public boolean isElement() {
		return true;
	}

	@Override
	boolean canHoldChildren() {
		return true;
	}

	/** Child elements, in order. */
	public XdmElement[] elements() {
		return getElements(null);
	}

	/** Child elements of that name, in order (a new list). */
	public List<XdmElement> elements(QName name) {
		return new ArrayList<XdmElement>(Arrays.asList(getElements(name)));
	}

	/** Child elements of that name (all when name is null), in order. */
	public XdmElement[] getElements(QName name) {
		List<XdmElement> list = new ArrayList<XdmElement>();
		for (XdmNode n = getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof XdmElement && (name == null || name.equals(n.getNodeName())))
				list.add((XdmElement) n);
		}
		return list.toArray(new XdmElement[0]);
	}

	/** The first child element of that name, or null. */
	public XdmElement element(QName name) {
		for (XdmNode n = getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof XdmElement && n.getNodeName().equals(name))
				return (XdmElement) n;
		}
		return null;
	}

	// ---- attributes ----

	/** The attributes, in a new array (namespace declarations are not attributes). */
	public XdmAttribute[] getAttributes() throws DataModelException {
		return attributes.toArray(new XdmAttribute[0]);
	}

	/**
	 * The attribute written with that name ("local" for an attribute without namespace, "prefix:local"
	 * for a prefixed one; "xmlns"/"xmlns:p" give namespace declarations); null when there is none.
	 */
	public XdmAttribute getAttributeNode(String name) {
		if (name == null)
			return null;
		int colon = name.indexOf(':');
		for (XdmAttribute a : attributes) {
			if (colon < 0) {
				if (a.namespaceURI.length() == 0 && a.localName.equals(name))
					return a;
			} else if (a.getPrefixedName().equals(name)) {
				return a;
			}
		}
		if (colon > 0) {
			// a prefix bound here other than the one the attribute was written with
			String ns = getNamespaceOfPrefix(name.substring(0, colon));
			if (ns != null)
				return getAttributeNode(ns, name.substring(colon + 1));
		}
		return null;
	}

	public XdmAttribute getAttributeNode(String namespaceURI, String localName) {
		String ns = namespaceURI == null ? "" : namespaceURI;
		for (XdmAttribute a : attributes) {
			if (a.namespaceURI.equals(ns) && a.localName.equals(localName))
				return a;
		}
		return null;
	}

	public XdmAttribute getAttributeNode(QName name) {
		return name == null ? null : getAttributeNode(name.getNamespaceURI(), name.getLocalPart());
	}

	/** See getAttributeNode(String); null when absent. */
	@Override
	public String getAttributeValue(String name) {
		if (name != null && (name.equals("xmlns") || name.startsWith("xmlns:")))
			return namespaces.get(name.length() == 5 ? "" : name.substring(6));
		XdmAttribute a = getAttributeNode(name);
		return a == null ? null : a.value;
	}

	public String getAttributeValue(String namespaceURI, String localName) {
		XdmAttribute a = getAttributeNode(namespaceURI, localName);
		return a == null ? null : a.value;
	}

	@Override
	public String getAttributeValue(QName name) {
		XdmAttribute a = getAttributeNode(name);
		return a == null ? null : a.value;
	}

	/**
	 * Sets an attribute by its written name; "xmlns" and "xmlns:p" declare a namespace, "p:local"
	 * takes the namespace bound to p here (the xml prefix is always bound). A null value removes it.
	 */
	public void setAttribute(String name, String value) {
		if (value == null) {
			removeAttributeNode(name);
			return;
		}
		if (name.equals("xmlns")) {
			declareNamespace("", value);
			return;
		}
		if (name.startsWith("xmlns:")) {
			declareNamespace(name.substring(6), value);
			return;
		}
		int colon = name.indexOf(':');
		if (colon < 0) {
			setAttribute("", name, "", value);
			return;
		}
		String p = name.substring(0, colon);
		String ns = getNamespaceOfPrefix(p);
		if (ns == null)
			throw new IllegalArgumentException("prefix " + p + " is not bound: " + name);
		setAttribute(p, name.substring(colon + 1), ns, value);
	}

	public void setAttribute(QName name, String value) {
		String ns = name.getNamespaceURI();
		String p = "";
		if (ns.length() > 0) {
			p = name instanceof XQName ? ((XQName) name).getPrefix() : getPrefixOfNamespace(ns);
			if (p == null || p.length() == 0)
				p = XML_NS.equals(ns) ? "xml" : "ns" + (attributes.size() + 1);
		}
		setAttribute(p, name.getLocalPart(), ns, value);
	}

	/** Sets the attribute localName of namespaceURI, written with a prefix bound to it here (one is made up on output when none is). */
	public void setAttribute(String localName, String namespaceURI, String value) {
		String ns = namespaceURI == null ? "" : namespaceURI;
		String p = ns.length() == 0 ? "" : getPrefixOfNamespace(ns);
		setAttribute(p == null ? "" : p, localName, ns, value);
	}

	public void setAttribute(String prefix, String localName, String namespaceURI, String value) {
		if (value == null) {
			XdmAttribute a = getAttributeNode(namespaceURI, localName);
			if (a != null)
				removeAttribute(a);
			return;
		}
		XdmAttribute a = getAttributeNode(namespaceURI, localName);
		if (a != null) {
			a.value = value;
		} else {
			a = new XdmAttribute(prefix, localName, namespaceURI, value, getOwnerDocument());
			a.parentNode = this;
			attributes.add(a);
		}
		changed();
	}

	/** Removes the attribute (or namespace declaration) written with that name; returns it, or null. */
	public XdmAttribute removeAttributeNode(String name) {
		if (name != null && (name.equals("xmlns") || name.startsWith("xmlns:"))) {
			namespaces.remove(name.length() == 5 ? "" : name.substring(6));
			changed();
			return null;
		}
		XdmAttribute a = getAttributeNode(name);
		if (a != null)
			removeAttribute(a);
		return a;
	}

	public XdmAttribute removeAttributeNode(QName name) {
		XdmAttribute a = getAttributeNode(name);
		if (a != null)
			removeAttribute(a);
		return a;
	}

	private void removeAttribute(XdmAttribute a) {
		attributes.remove(a);
		a.parentNode = null;
		changed();
	}

	// ---- namespaces ----

	/** Declares prefix ("" or null for the default namespace) for uri on this element. */
	public void declareNamespace(String prefix, String uri) {
		namespaces.put(prefix == null ? "" : prefix, uri == null ? "" : uri);
		changed();
	}

	/** Namespace declarations made on this element, prefix to URI. */
	public Map<String, String> getNamespaceDeclarations() {
		return new LinkedHashMap<String, String>(namespaces);
	}

	/**
	 * The URI bound to prefix ("" for the default namespace) here or on an ancestor; an element's or
	 * attribute's own prefix counts as bound to its namespace. Null when unbound.
	 */
	public String getNamespaceOfPrefix(String prefix) {
		String p = prefix == null ? "" : prefix;
		if (p.equals("xml"))
			return XML_NS;
		for (XdmNode n = this; n instanceof XdmElement; n = n.parentNode) {
			XdmElement e = (XdmElement) n;
			String uri = e.namespaces.get(p);
			if (uri != null)
				return uri.length() == 0 && p.length() > 0 ? null : uri;
			if (e.prefix.equals(p))
				return e.namespaceURI;
			if (p.length() > 0) {
				for (XdmAttribute a : e.attributes) {
					if (a.prefix.equals(p))
						return a.namespaceURI;
				}
			}
		}
		return p.length() == 0 ? "" : null;
	}

	/**
	 * A prefix bound to uri here or on an ancestor (the nearest binding wins; "" for the default
	 * namespace); null when none is.
	 */
	public String getPrefixOfNamespace(String uri) {
		if (uri == null)
			return null;
		if (uri.equals(XML_NS))
			return "xml";
		for (XdmNode n = this; n instanceof XdmElement; n = n.parentNode) {
			XdmElement e = (XdmElement) n;
			for (Map.Entry<String, String> d : e.namespaces.entrySet()) {
				if (d.getValue().equals(uri) && uri.equals(getNamespaceOfPrefix(d.getKey())))
					return d.getKey();
			}
			if (e.namespaceURI.equals(uri) && uri.equals(getNamespaceOfPrefix(e.prefix)))
				return e.prefix;
		}
		return null;
	}

	/** Adds the namespace bindings in scope here (nearest declaration first) to ctx. */
	public void addInScopeNamespacesTo(NamespaceContext ctx) {
		Map<String, String> seen = new LinkedHashMap<String, String>();
		for (XdmNode n = this; n instanceof XdmElement; n = n.parentNode) {
			for (Map.Entry<String, String> e : ((XdmElement) n).namespaces.entrySet()) {
				if (!seen.containsKey(e.getKey()))
					seen.put(e.getKey(), e.getValue());
			}
		}
		for (Map.Entry<String, String> e : seen.entrySet()) {
			if (e.getValue().length() > 0 || e.getKey().length() == 0)
				ctx.addMapping(e.getKey(), e.getValue());
		}
	}

	/** Adds the namespace declarations of this element to ctx. */
	public void addNamespacesTo(NamespaceContext ctx) {
		for (Map.Entry<String, String> e : namespaces.entrySet())
			ctx.addMapping(e.getKey(), e.getValue());
	}

	/** The text of the element read as a prefixed name, resolved with the namespaces in scope. */
	public QName getQName() throws EvaluationException {
		String text = getInnerText().trim();
		int colon = text.indexOf(':');
		String p = colon < 0 ? "" : text.substring(0, colon);
		String ns = getNamespaceOfPrefix(p);
		if (ns == null)
			throw new EvaluationException("no namespace bound to prefix " + p + " in " + text);
		return IQName.get(ns, text.substring(colon + 1));
	}

	/** Schema type information; none here, as documents are not validated. */
	public IXdmSchemaInfo getSchemaInfo() {
		return null;
	}

	@Override
	XdmNode copyTo(XdmDocument doc, boolean deep) {
		XdmElement e = doc.createElement(prefix, localName, namespaceURI);
		e.namespaces.putAll(namespaces);
		for (XdmAttribute a : attributes) {
			XdmAttribute c = (XdmAttribute) a.copyTo(doc, false);
			c.parentNode = e;
			e.attributes.add(c);
		}
		copyChildrenTo(e, deep);
		return e;
	}
}
