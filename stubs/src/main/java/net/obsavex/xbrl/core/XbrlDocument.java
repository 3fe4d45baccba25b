// Stand-in for net.obsavex.xbrl.core.XbrlDocument, a class of a library no registry serves; called members only.
// An XBRL XML document (instance or linkbase) over the in-memory XML model: the parser makes the XBRL element
// classes (xbrl, context, unit, facts, linkbase, ...) through createElement.
package net.obsavex.xbrl.core;

import net.obsavex.xbrl.core.dimension.ExplicitMember;
import net.obsavex.xbrl.core.dimension.TypedMember;
import system.qizx.api.QName;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.xml.NameTable;

public class XbrlDocument extends XdmDocument implements IXbrlDocument {
	private static final long serialVersionUID = 1L;

	static final String XBRLDI = "http://xbrl.org/2006/xbrldi";
	static final String XLINK = "http://www.w3.org/1999/xlink";
	static final String GENERIC_LABEL = "http://xbrl.org/2008/label";

	private transient TaxonomySet schemas;
	private final transient NameTable nameTable;

	public XbrlDocument(String baseURI, NameTable nameTable) {
		setBaseURI(baseURI);
		this.nameTable = nameTable;
	}

	@Override
	public String getDocUri() {
		return getBaseURI();
	}

	public NameTable getNameTable() {
		return nameTable;
	}

	public QName createQName(String namespaceURI, String localName) {
		return IQName.get(namespaceURI == null ? "" : namespaceURI, localName);
	}

	/**
	 * The DTS the instance of this document refers to.
	 */
	public TaxonomySet getSchemas() {
		return schemas;
	}

	public void setSchemas(TaxonomySet schemas) {
		this.schemas = schemas;
	}

	/**
	 * Not kept; the document is written without added indentation.
	 */
	public void setOutputIndent(boolean outputIndent) {
	}

	@Override
	public void shrink() {
	}

	@Override
	public XdmElement createElement(String prefix, String localName, String namespaceURI) {
		String ns = namespaceURI == null ? "" : namespaceURI;
		if (ns.equals(QNameConstants.XBRLI)) {
			switch (localName) {
			case "xbrl":
				return new XbrlInstance(prefix, localName, ns, this);
			case "context":
				return new Context(prefix, localName, ns, this);
			case "entity":
				return new Entity(prefix, localName, ns, this);
			case "identifier":
				return new Identifier(prefix, localName, ns, this);
			case "segment":
				return new Segment(prefix, localName, ns, this);
			case "scenario":
				return new Scenario(prefix, localName, ns, this);
			case "period":
				return new Period(prefix, localName, ns, this);
			case "unit":
				return new Unit(prefix, localName, ns, this);
			case "numerator":
				return new FractionNumerator(prefix, localName, ns, this);
			case "denominator":
				return new FractionDenominator(prefix, localName, ns, this);
			default:
				return super.createElement(prefix, localName, ns);
			}
		}
		if (ns.equals(QNameConstants.LINK)) {
			switch (localName) {
			case "linkbase":
				return new Linkbase(prefix, localName, ns, this);
			case "schemaRef":
				return new SchemaRef(prefix, localName, ns, this);
			case "footnoteLink":
				return new FootnoteLink(prefix, localName, ns, this);
			case "label":
				return new Label(prefix, localName, ns, this);
			case "presentationArc":
				return new PresentationArc(prefix, localName, ns, this);
			case "loc":
				return new Loc(prefix, localName, ns, this);
			case "footnote":
			case "reference":
				return new Resource(prefix, localName, ns, this);
			case "roleRef":
				return new RoleRef(prefix, localName, ns, this);
			case "arcroleRef":
				return new ArcroleRef(prefix, localName, ns, this);
			default:
				if (localName.endsWith("Link"))
					return new ExtendedLink(prefix, localName, ns, this);
				if (localName.endsWith("Arc"))
					return new Arc(prefix, localName, ns, this);
				return super.createElement(prefix, localName, ns);
			}
		}
		if (ns.equals(XBRLDI)) {
			if (localName.equals("explicitMember"))
				return new ExplicitMember(prefix, localName, ns, this);
			if (localName.equals("typedMember"))
				return new TypedMember(prefix, localName, ns, this);
			return super.createElement(prefix, localName, ns);
		}
		if (ns.equals(GENERIC_LABEL) && localName.equals("label"))
			return new GenericLabel(prefix, localName, ns, this);
		if (ns.length() == 0 || ns.equals(XLINK) || ns.equals(QNameConstants.XSI) || ns.startsWith("http://www.w3.org/")
				|| ns.startsWith("http://xbrl.org/") || ns.startsWith("http://www.xbrl.org/"))
			return super.createElement(prefix, localName, ns);
		// an element of a taxonomy namespace: a fact (item or tuple)
		return new Fact(prefix, localName, ns, this);
	}

	/**
	 * A new xbrli:xbrl element of this document (not yet in the tree).
	 */
	public XbrlInstance createXbrlInstance() {
		return (XbrlInstance) createElement("xbrli", "xbrl", QNameConstants.XBRLI);
	}

	/**
	 * A new link:linkbase element of this document (not yet in the tree).
	 */
	public Linkbase createLinkbase() {
		return (Linkbase) createElement("link", "linkbase", QNameConstants.LINK);
	}
}
