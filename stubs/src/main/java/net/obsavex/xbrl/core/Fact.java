// Stand-in for net.obsavex.xbrl.core.Fact, a class of a library no registry serves; called members only.
// A fact element (item or tuple): its concept, its context and unit (by contextRef and unitRef, looked up in
// its instance), its value (the text) and, for a tuple, its child facts.
package net.obsavex.xbrl.core;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import system.qizx.api.DataModelException;
import system.qizx.api.Node;
import system.qizx.api.QName;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

public class Fact extends XdmElement implements IDataPoint {
	private static final long serialVersionUID = 1L;

	private transient XbrlConcept concept;
	private transient Object tag;

	public Fact(String prefix, String localName, String namespaceURI, XdmDocument ownerDoc) {
		super(prefix, localName, namespaceURI, ownerDoc);
	}

	private XbrlInstance getInstance() {
		for (XdmElement e = getParent(); e != null; e = e.getParent()) {
			if (e instanceof XbrlInstance)
				return (XbrlInstance) e;
		}
		return null;
	}

	/**
	 * The DTS of the instance the fact is in.
	 */
	public TaxonomySet getOwnerDTS() {
		XbrlInstance instance = getInstance();
		if (instance != null)
			return instance.getOwnerDTS();
		XdmDocument doc = getOwnerDocument();
		return doc instanceof XbrlDocument ? ((XbrlDocument) doc).getSchemas() : null;
	}

	/**
	 * The concept set on the fact, else the one of its name in the DTS.
	 */
	public XbrlConcept getConcept() {
		if (concept == null) {
			TaxonomySet dts = getOwnerDTS();
			if (dts != null)
				concept = dts.getConcept(getNodeName());
		}
		return concept;
	}

	public void setConcept(XbrlConcept concept) {
		this.concept = concept;
	}

	public Context getContext() {
		XbrlInstance instance = getInstance();
		return instance != null ? instance.getContext(getContextRef()) : null;
	}

	public Unit getUnit() {
		XbrlInstance instance = getInstance();
		return instance != null ? instance.getUnit(getUnitRef()) : null;
	}

	public String getId() {
		return getAttributeValue("id");
	}

	public void setId(String id) {
		setAttribute("id", id);
	}

	public String getContextRef() {
		return getAttributeValue("contextRef");
	}

	public void setContextRef(String contextRef) {
		setAttribute("contextRef", contextRef);
	}

	public String getUnitRef() {
		return getAttributeValue("unitRef");
	}

	public void setUnitRef(String unitRef) {
		setAttribute("unitRef", unitRef);
	}

	public String getDecimals() {
		return getAttributeValue("decimals");
	}

	public void setDecimals(String decimals) {
		setAttribute("decimals", decimals);
	}

	public boolean isNil() {
		String nil = getAttributeValue(QNameConstants.XSI, "nil");
		return nil != null && (nil.trim().equals("true") || nil.trim().equals("1"));
	}

	/**
	 * Sets or removes xsi:nil="true".
	 */
	public void setNil(boolean nil) {
		setAttribute("xsi", "nil", QNameConstants.XSI, nil ? "true" : null);
	}

	/**
	 * The value of the attribute of that name, or null.
	 */
	public String getAttribute(QName name) throws DataModelException {
		return getAttributeValue(name);
	}

	/**
	 * Adds text after the current content.
	 */
	public void appendText(String text) {
		if (text != null && text.length() > 0)
			appendChild(getOwnerDocument().createTextNode(text));
	}

	/**
	 * The name written with the prefix bound to its namespace here ("prefix:local", or the local name).
	 */
	public String prefixedName(QName name) {
		String prefix = getPrefixOfNamespace(name.getNamespaceURI());
		return prefix == null || prefix.length() == 0 ? name.getLocalPart() : prefix + ":" + name.getLocalPart();
	}

	public Object getTag() {
		return tag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	/**
	 * By the concept when known, else a fact with child facts is a tuple.
	 */
	public boolean isTuple() {
		XbrlConcept c = getConcept();
		if (c != null)
			return c.isTuple();
		for (XdmNode n = getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Fact)
				return true;
		}
		return false;
	}

	public boolean isItem() {
		return !isTuple();
	}

	public boolean isNonNumeric() {
		XbrlConcept c = getConcept();
		return c != null ? c.isNonNumeric() : getUnitRef() == null;
	}

	/**
	 * A fraction item has numerator and denominator children.
	 */
	public boolean isFraction() {
		return getNumerator() != null;
	}

	public FractionNumerator getNumerator() {
		for (XdmNode n = getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof FractionNumerator)
				return (FractionNumerator) n;
		}
		return null;
	}

	public FractionDenominator getDenominator() {
		for (XdmNode n = getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof FractionDenominator)
				return (FractionDenominator) n;
		}
		return null;
	}

	/**
	 * The child facts of a tuple, in order.
	 */
	public List<Fact> getFacts() {
		List<Fact> list = new ArrayList<Fact>();
		for (XdmNode n = getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Fact)
				list.add((Fact) n);
		}
		return list;
	}

	public List<Fact> getFacts(QName name) {
		List<Fact> list = new ArrayList<Fact>();
		for (XdmNode n = getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Fact && name.equals(n.getNodeName()))
				list.add((Fact) n);
		}
		return list;
	}

	/**
	 * The first child fact with that name, or null.
	 */
	public Fact getSingleFact(QName name) {
		for (XdmNode n = getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Fact && name.equals(n.getNodeName()))
				return (Fact) n;
		}
		return null;
	}

	/**
	 * The child nodes.
	 */
	public static class Children {
		private final List<XdmNode> nodes;

		Children(List<XdmNode> nodes) {
			this.nodes = nodes;
		}

		public int size() {
			return nodes.size();
		}

		public Node[] toArray() {
			return nodes.toArray(new Node[nodes.size()]);
		}
	}

	public Children getChildren() {
		List<XdmNode> list = new ArrayList<XdmNode>();
		for (XdmNode n = getFirstChild(); n != null; n = n.getNextSibling())
			list.add(n);
		return new Children(list);
	}

	/**
	 * Inserts the fact as the first child.
	 */
	public void prependChild(Fact fact) {
		insertBefore(fact, getFirstChild());
	}

	/**
	 * Same element name, context and unit (a duplicate in the XBRL sense), other than this fact.
	 */
	public boolean isDuplicate(Fact other) {
		return other != null && other != this && XdtEqual2(other);
	}

	/**
	 * Same element name, context (XDT equal) and unit.
	 */
	public boolean XdtEqual2(Fact other) {
		return other != null && getNodeName().equals(other.getNodeName()) && CEqual(other) && UEqual(other);
	}

	/**
	 * Same element name, context, unit and value; for a tuple, the children in order as well.
	 */
	public boolean SEqual2(Fact other) {
		if (!XdtEqual2(other))
			return false;
		List<Fact> c1 = getFacts();
		List<Fact> c2 = other.getFacts();
		if (c1.isEmpty() && c2.isEmpty())
			return VEqual(other);
		if (c1.size() != c2.size())
			return false;
		for (int i = 0; i < c1.size(); i++) {
			if (!c1.get(i).SEqual2(c2.get(i)))
				return false;
		}
		return true;
	}

	/**
	 * Same context (XDT equal), or both without one.
	 */
	public boolean CEqual(Fact other) {
		Context c1 = getContext();
		Context c2 = other.getContext();
		return c1 == null ? c2 == null : c1.XdtEqual(c2);
	}

	/**
	 * Same unit measures, or both without a unit.
	 */
	public boolean UEqual(Fact other) {
		Unit u1 = getUnit();
		Unit u2 = other.getUnit();
		return u1 == null ? u2 == null : u1.SEqual(u2);
	}

	/**
	 * Same value: numerically for numbers, else the same trimmed text.
	 */
	public boolean VEqual(Fact other) {
		String v1 = getInnerText().trim();
		String v2 = other.getInnerText().trim();
		if (v1.equals(v2))
			return true;
		try {
			return new BigDecimal(v1).compareTo(new BigDecimal(v2)) == 0;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * The decimals attribute; Integer.MAX_VALUE for INF or none.
	 */
	public int inferredDecimals() {
		return inferredPrecision();
	}

	/**
	 * The decimals attribute as a number of decimal places; Integer.MAX_VALUE for INF or none.
	 */
	public int inferredPrecision() {
		String d = getDecimals();
		if (d == null || d.trim().equalsIgnoreCase("INF"))
			return Integer.MAX_VALUE;
		try {
			return Integer.parseInt(d.trim());
		} catch (NumberFormatException e) {
			return Integer.MAX_VALUE;
		}
	}

	/**
	 * Rounds half up to decimals places (a negative count rounds to tens, hundreds, ...).
	 */
	public static BigDecimal round(BigDecimal value, int decimals) {
		if (value == null || decimals == Integer.MAX_VALUE)
			return value;
		BigDecimal r = value.setScale(decimals, RoundingMode.HALF_UP);
		return decimals < 0 ? r.setScale(0) : r;
	}

	/**
	 * The number rounded to decimals places, as plain text; text that is not a number is returned as it is.
	 */
	public static String getDecimalRoundedValue(String value, int decimals) {
		if (value == null)
			return null;
		try {
			return round(new BigDecimal(value.trim()), decimals).toPlainString();
		} catch (NumberFormatException e) {
			return value;
		}
	}

	/**
	 * As getDecimalRoundedValue.
	 */
	public static String getRoundedValue(String value, int decimals) {
		return getDecimalRoundedValue(value, decimals);
	}
}
