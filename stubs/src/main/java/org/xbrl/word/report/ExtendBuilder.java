// Stand-in for the maker's org.xbrl.word.report.ExtendBuilder (library not served by any registry):
// makes the extension schema, its concepts, rules and formulas, and the instance an export writes into; plain:
// keeps the official schemas and instance it is given, makes no schema or concept (a build answers the concept it was given); a new build's
// instance is an empty XBRL document.
package org.xbrl.word.report;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlDocument;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlSchema;
import org.xbrl.word.template.mapping.IMapInfo;
import org.xbrl.word.template.mapping.MapItemType;
import org.xbrl.word.template.mapping.MapTuple;

public class ExtendBuilder {
	private final String[] officialSchemas;
	private final FormulaBuilder formulaBuilder = new FormulaBuilder();
	private XbrlInstance instance;

	/** An extender for an instance being built. */
	public ExtendBuilder(TaxonomySet taxonomySet, XbrlInstance instance, IXbrlBuilder builder) {
		this.instance = instance;
		this.officialSchemas = new String[0];
	}

	/**
	 * The instance of a new build: an empty xbrli:xbrl document at url referring to the official schemas, with
	 * taxonomySet as its DTS, handed to the builder. Without url (createExtender) no instance is made here.
	 */
	public ExtendBuilder(TaxonomySet taxonomySet, IXbrlBuilder builder, String[] officialSchemas, String url,
			String[] rules) throws IOException, URISyntaxException {
		this.officialSchemas = officialSchemas != null ? officialSchemas : new String[0];
		if (url == null)
			return;
		XbrlDocument doc = new XbrlDocument(url, null);
		XbrlInstance created = doc.createXbrlInstance();
		doc.appendChild(created);
		created.setOwnerDTS(taxonomySet);
		for (String schema : this.officialSchemas) {
			if (schema != null && schema.length() > 0)
				created.appendChild(created.createSchemaRef(schema));
		}
		this.instance = created;
		if (builder != null) {
			builder.setTaxonomySet(taxonomySet);
			builder.setXbrlInstance(created);
		}
	}

	/** An extender over an instance that already exists. */
	public static ExtendBuilder createExtender(XbrlInstance instance, TaxonomySet taxonomySet, IXbrlBuilder builder,
			String[] rules) throws IOException, URISyntaxException {
		ExtendBuilder extender = new ExtendBuilder(taxonomySet, builder, new String[0], null, rules);
		extender.instance = instance;
		return extender;
	}

	public XbrlInstance getInstance() {
		return instance;
	}

	/** The official schemas the extension imports; never null. */
	public String[] getOfficialSchemas() {
		return officialSchemas;
	}

	/** Never null: the formulas of the extension (none in this stand-in). */
	public FormulaBuilder getFormulaBuilder() {
		return formulaBuilder;
	}

	/** Plain stand-in: no extension schema is made; null. */
	public XbrlSchema getTargetSchema() {
		return null;
	}

	/** Plain stand-in: no extended taxonomy set is made; null (callers fall back to the instance's set). */
	public TaxonomySet getTargetTaxonomySet() {
		return null;
	}

	/** Plain stand-in: no extension namespace; null. */
	public String getExtendNamespaceURI() {
		return null;
	}

	/** Files the extension no longer needs; none. */
	public List<String> getCanRemoveFiles() {
		return new ArrayList<String>();
	}

	/** Whether the extension holds formulas; false. */
	public boolean isContainFormula() {
		return false;
	}

	/** Plain stand-in: no extension concept is made; the given concept is answered. */
	public XbrlConcept BuildConcept(XbrlConcept extendConcept, IMapInfo mapInfo) {
		return extendConcept;
	}

	/** Plain stand-in: no concept is made for a numbered serial item (a control of a series); null. */
	public XbrlConcept BuildConcept(Object serialItem) {
		return null;
	}

	/** Plain stand-in: no extension tuple is made; the given tuple concept is answered. */
	public XbrlConcept BuildTuple(XbrlConcept tupleConcept, List<XbrlConcept> childConcepts) {
		return tupleConcept;
	}

	/** Plain stand-in: no rule is made for the tuple. */
	public void buildRule(MapTuple tuple) {
	}

	/** Plain stand-in: no rule is made for the item. */
	public void buildRule(MapItemType item) {
	}

	/** Plain stand-in: there is no extension schema to compile. */
	public void compileExtendedSchema() {
	}

	/** Plain stand-in: nothing is held to clear. */
	public void clear() {
	}
}
