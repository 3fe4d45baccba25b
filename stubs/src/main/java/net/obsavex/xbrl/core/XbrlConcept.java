// Stand-in for net.obsavex.xbrl.core.XbrlConcept, a class of a library no registry serves; called members only.
// A concept: an element declaration of a schema (global, named) or a reference to one (inside a tuple's
// content). Its kind (item/tuple, numeric, dimension...) comes from its substitution group and item type.
package net.obsavex.xbrl.core;

import java.util.ArrayList;
import java.util.List;

import system.qizx.api.QName;
import system.qizx.xdm.IQName;
import system.xml.schema.XmlSchemaComplexType;
import system.xml.schema.XmlSchemaElement;

public class XbrlConcept extends XmlSchemaElement {
	static final String XBRLDT = "http://xbrl.org/2005/xbrldt";

	/**
	 * The target of a reference concept.
	 */
	public static class Ref {
		private QName targetQName;

		public QName getTargetQName() {
			return targetQName;
		}

		public void setTargetQName(QName targetQName) {
			this.targetQName = targetQName;
		}
	}

	private final XbrlSchema schema;
	private String name;
	private String id;
	private boolean isAbstract;
	private QName substitutionGroup;
	private QName schemaTypeName;
	private XmlSchemaComplexType schemaType;
	private PeriodType periodType;
	private final Ref ref;

	/**
	 * A global declaration is added to the schema's concepts; any other is a reference (see getRef).
	 */
	public XbrlConcept(XbrlSchema schema, boolean global) {
		this.schema = schema;
		this.ref = global ? null : new Ref();
		if (global && schema != null)
			schema.addConcept(this);
	}

	public XbrlSchema getSchema() {
		return schema;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * The schema's target namespace and the name; for a reference, the referenced name.
	 */
	public IQName getQName() {
		if (ref != null)
			return ref.getTargetQName() != null ? IQName.get(ref.getTargetQName().getNamespaceURI(), ref.getTargetQName().getLocalPart()) : null;
		String ns = schema != null ? schema.getTargetNamespace() : null;
		return IQName.get(ns == null ? "" : ns, name);
	}

	/**
	 * The prefix the schema binds to its target namespace.
	 */
	public String getTargetPrefix() {
		return schema != null ? schema.getNamespaceContext().getPrefix(schema.getTargetNamespace()) : null;
	}

	public String getPrefixedName() {
		String prefix = getTargetPrefix();
		return prefix == null || prefix.length() == 0 ? name : prefix + ":" + name;
	}

	/**
	 * No code is kept for a concept; null.
	 */
	public String getCode() {
		return null;
	}

	public Ref getRef() {
		return ref;
	}

	public QName getRefName() {
		return ref != null ? ref.getTargetQName() : null;
	}

	public boolean isAbstract() {
		return isAbstract;
	}

	public void setAbstract(boolean isAbstract) {
		this.isAbstract = isAbstract;
	}

	public void setNillable(boolean nillable) {
	}

	QName getSubstitutionGroup() {
		return substitutionGroup;
	}

	public void setSubstitutionGroup(QName substitutionGroup) {
		this.substitutionGroup = substitutionGroup;
	}

	public QName getSchemaTypeName() {
		return schemaTypeName;
	}

	public void setSchemaTypeName(QName schemaTypeName) {
		this.schemaTypeName = schemaTypeName;
	}

	public XmlSchemaComplexType getElementSchemaType() {
		return schemaType;
	}

	public void setSchemaType(XmlSchemaComplexType schemaType) {
		this.schemaType = schemaType;
	}

	public PeriodType getPeriodType() {
		return periodType;
	}

	public void setPeriodType(PeriodType periodType) {
		this.periodType = periodType;
	}

	private boolean inGroup(String namespaceURI, String localName) {
		return substitutionGroup != null && namespaceURI.equals(substitutionGroup.getNamespaceURI())
				&& localName.equals(substitutionGroup.getLocalPart());
	}

	private String typeName() {
		return schemaTypeName != null ? schemaTypeName.getLocalPart() : "";
	}

	public boolean isTuple() {
		return inGroup(QNameConstants.XBRLI, "tuple");
	}

	public boolean isItem() {
		return !isTuple();
	}

	public boolean isDimension() {
		return inGroup(XBRLDT, "dimensionItem");
	}

	/**
	 * Typed dimensions are not told apart here; false.
	 */
	public boolean isTypedDimension() {
		return false;
	}

	public boolean isHypercube() {
		return inGroup(XBRLDT, "hypercubeItem");
	}

	public boolean isMonetaryItem() {
		return typeName().equals("monetaryItemType");
	}

	public boolean isSharesItem() {
		return typeName().equals("sharesItemType");
	}

	public boolean isPureItem() {
		return typeName().equals("pureItemType");
	}

	/**
	 * A numeric item type of the XBRL instance schema (fractions included).
	 */
	public boolean isNumeric() {
		switch (typeName()) {
		case "decimalItemType":
		case "floatItemType":
		case "doubleItemType":
		case "monetaryItemType":
		case "sharesItemType":
		case "pureItemType":
		case "integerItemType":
		case "nonPositiveIntegerItemType":
		case "negativeIntegerItemType":
		case "longItemType":
		case "intItemType":
		case "shortItemType":
		case "byteItemType":
		case "nonNegativeIntegerItemType":
		case "unsignedLongItemType":
		case "unsignedIntItemType":
		case "unsignedShortItemType":
		case "unsignedByteItemType":
		case "positiveIntegerItemType":
		case "fractionItemType":
			return isItem();
		default:
			return false;
		}
	}

	public boolean isSimpleNumeric() {
		return isNumeric() && !typeName().equals("fractionItemType");
	}

	public boolean isNonNumeric() {
		return isItem() && !isNumeric();
	}

	/**
	 * The content kind of a non-numeric item by its item type; null for other types.
	 */
	public ConceptType getContentType() {
		switch (typeName()) {
		case "stringItemType":
			return ConceptType.StringItem;
		case "booleanItemType":
			return ConceptType.BooleanItem;
		case "dateItemType":
			return ConceptType.DateItem;
		case "dateTimeItemType":
			return ConceptType.DateTimeItem;
		case "timeItemType":
			return ConceptType.TimeItem;
		case "gYearItemType":
			return ConceptType.GYearItem;
		default:
			return null;
		}
	}

	public boolean isStringItem() {
		return getContentType() == ConceptType.StringItem;
	}

	/**
	 * The standard label in the schema's DTS is not known to a concept alone; null.
	 */
	public String getStandardLabel() {
		return null;
	}

	public boolean isTypeOf(ConceptType type) {
		return type != null && type == getContentType();
	}

	/**
	 * The labels of this concept in the DTS's label relationships.
	 */
	public List<Label> getLabels(TaxonomySet dts) {
		List<Label> labels = new ArrayList<Label>();
		if (dts != null) {
			for (RelationshipSet rs : dts.getLabelRelationships()) {
				for (Relationship r : rs.getChildren(this)) {
					if (r.toTarget() instanceof Label)
						labels.add((Label) r.toTarget());
				}
			}
		}
		return labels;
	}

	/**
	 * The concepts of a tuple's content model are not kept here; empty.
	 */
	public XbrlConcept[] getChildConcepts() {
		return new XbrlConcept[0];
	}
}
