/*
 * Identifies a taxonomy by its entry file and set of formula names, so the object can serve as a
 * map key. Once a TaxonomySet is attached, it builds two lookups: from each complex type whose
 * simple-content restriction lists enumeration values to those code values, and from each concept
 * to such a type. setTaxonomySet triggers that rebuild. Before it runs, getConceptEnumType returns
 * null.
 */
package net.obsavex.cloud.html.validation;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;

import org.apache.commons.lang.StringUtils;

import system.qizx.api.QName;
import system.xml.schema.XmlSchemaComplexType;
import system.xml.schema.XmlSchemaContent;
import system.xml.schema.XmlSchemaContentModel;
import system.xml.schema.XmlSchemaEnumerationFacet;
import system.xml.schema.XmlSchemaFacet;
import system.xml.schema.XmlSchemaSimpleContent;
import system.xml.schema.XmlSchemaSimpleContentRestriction;

public class TaxonomyMeta {

	private String entryFile;
	private String[] formulas;
	/**
	 * Computed once in the constructor. It is the entry file hash times 31 plus the sum of the
	 * formula hashes. A sum does not depend on order, which matches equals ignoring formula order.
	 */
	private int hash;
	
	@Override
	public int hashCode() {
		return hash;
	}
	
	/**
	 * The constructor already turns an empty array into null, so this is true only for a non-empty
	 * array.
	 */
	boolean hasFormulas(){
		if(formulas==null||formulas.length <=0){
			return false;
		}
		return true;
	}

	/**
	 * Formula order does not matter but the array lengths must match: {"a","b"} equals {"b","a"}.
	 * Entry files are compared null-safely.
	 */
	@Override
	public boolean equals(Object other) {
		if (other == this)
			return true;
		if (!(other instanceof TaxonomyMeta))
			return false;
		TaxonomyMeta otherMeta = (TaxonomyMeta) other;
		if (!StringUtils.equals(entryFile, otherMeta.entryFile))
			return false;
		if (formulas == otherMeta.formulas)
			return true;
		if (formulas == null || otherMeta.formulas == null)
			return false;
		if (formulas.length != otherMeta.formulas.length)
			return false;
		for (String str : formulas) {
			boolean found = false;
			for (String s : otherMeta.formulas) {
				if (StringUtils.equals(str, s)) {
					found = true;
					break;
				}

			}
			if (!found)
				return false;
		}
		return true;
	}

	/**
	 * entryFile must not be null, and neither may any formula entry, because their hashCode is
	 * called directly. An empty array hashes the same as null, just as it is stored as null.
	 */
	public TaxonomyMeta(String entryFile, String[] formulas) {
		this.entryFile = entryFile;
		this.formulas = formulas == null ? null
				: (formulas.length == 0 ? null : formulas);
		int hash = entryFile.hashCode() * 31;
		if (formulas != null) {
			for (String s : formulas) {
				hash += s.hashCode();
			}
		}
		this.hash = hash;
	}

	String getEntryFile() {
		return entryFile;
	}

	String[] getFormulas() {
		return formulas;
	}

	TaxonomySet getTaxonomySet() {
		return taxonomySet;
	}

	public void setTaxonomySet(TaxonomySet taxonomySet) {
		this.taxonomySet = taxonomySet;
		rebuildEnumTypes();
	}

	/**
	 * Each non-empty enumeration value creates or reuses the EnumType for the type. "01 Cash" is
	 * keyed as "01". With no space, "A|B" is keyed as both "A" and "B". A value with neither
	 * separator is not stored. Returns true only if the EnumType holds at least one key.
	 */
	private boolean collectEnumTypes(QName type, List<XmlSchemaFacet> facet) {
		if (facet == null)
			return false;
		EnumType et = null;
		for (XmlSchemaFacet f : facet) {
			if (f instanceof XmlSchemaEnumerationFacet) {
				String v = ((XmlSchemaEnumerationFacet) f).getValue();
				if (!StringUtils.isEmpty(v)) {
					if (et == null) {
						et = enumTypes.get(type);
						if (et == null) {
							et = new EnumType(type);
							enumTypes.put(type, et);
						}
					}

					// The space is checked first, so a value containing both a space and a pipe is
					// keyed only by the text before the space.
					int index = v.indexOf(" ");
					if (index != -1) {
						et.put(v.substring(0, index).trim(), v);

					} else {
						index = v.indexOf("|");
						if (index != -1) {
							et.put(v.substring(0, index).trim(), v);
							et.put(v.substring(index + 1).trim(), v);
						}
					}
				}
			}
		}
		if (et == null || et.size() <= 0)
			return false;
		return true;
	}

	private Map<QName, EnumType> enumTypes; // 代码类型及其实例值
	private Map<QName, QName> conceptEnumTypes; // 元素和代码类型映射关系

	public Map<QName, QName> getConceptEnumTypes() {
		return conceptEnumTypes;
	}

	/**
	 * When the concept has no mapped type, the concept QName itself is tried as a type name.
	 */
	public EnumType getConceptEnumType(QName concept) {
		if (enumTypes == null || concept == null)
			return null;
		QName type = null;
		if (concept != null)
			type = conceptEnumTypes.get(concept);
		EnumType et = null;
		if (type != null)
			et = enumTypes.get(type);
		else
			et = enumTypes.get(concept);

		return et;
	}

	private TaxonomySet taxonomySet;

	/**
	 * enumTypes is reset before the null check, so detaching the taxonomy makes getConceptEnumType
	 * return null.
	 */
	private void rebuildEnumTypes() {
		enumTypes = null;

		if (taxonomySet == null)
			return;
		enumTypes = new ConcurrentHashMap<QName, EnumType>();
		conceptEnumTypes = new ConcurrentHashMap<>();
		// Only global complex types whose content is a simple-content restriction are scanned.
		// Every other type is skipped.
		for (Map.Entry entry : (Set<Map.Entry>) (Set) taxonomySet.globalTypes()
				.entrySet()) {
			if (!(entry.getValue() instanceof XmlSchemaComplexType))
				continue;

			QName qname = (QName) entry.getKey();
			XmlSchemaContentModel content = ((XmlSchemaComplexType) entry
					.getValue()).getContentModel();
			if (!(content instanceof XmlSchemaSimpleContent))
				continue;
			XmlSchemaSimpleContent ssc = (XmlSchemaSimpleContent) content;
			XmlSchemaContent ssct = ssc.getContent();
			if (!(ssct instanceof XmlSchemaSimpleContentRestriction))
				continue;
			XmlSchemaSimpleContentRestriction sscr = (XmlSchemaSimpleContentRestriction) ssct;
			collectEnumTypes(qname, sscr.getFacets());
		}

		// The concept pass runs only when some enumerated type was found. It maps a concept's
		// QName to its schema type only when that type is one of the collected types.
		if (enumTypes.size() > 0) {
			for (Map.Entry entry : (Set<Map.Entry>) (Set) taxonomySet
					.globalElements().entrySet()) {
				if (!(entry.getValue() instanceof XbrlConcept))
					continue;
				XbrlConcept xc = (XbrlConcept) entry.getValue();
				QName qname = xc.getSchemaTypeName();
				if (qname == null)
					continue;
				if (enumTypes.containsKey(qname)) {
					conceptEnumTypes.put(xc.getQName(), qname);
				}
			}
		}
	}
}
