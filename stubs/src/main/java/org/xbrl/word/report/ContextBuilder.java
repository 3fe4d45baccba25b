// Stand-in for the maker's org.xbrl.word.report.ContextBuilder (library not served by any registry):
// finds or makes the contexts of facts built from a mapping; plain: keeps the mapping it is made for (the other
// settings are not read back, so not kept) and makes no context (build answers null, which callers treat as "no
// context").
package org.xbrl.word.report;

import net.obsavex.xbrl.core.Context;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlInstance;
import org.xbrl.word.tagging.WdContentControl;
import org.xbrl.word.template.XmtDateCache;
import org.xbrl.word.template.XmtTemplate;
import org.xbrl.word.template.mapping.DocumentMapping;
import org.xbrl.word.template.mapping.MapDimension;
import org.xbrl.word.template.mapping.MapItemType;

public class ContextBuilder {
	private final DocumentMapping workBookMapping;

	public ContextBuilder(IBuilder builder, XbrlInstance instance, IReport report, DocumentMapping mapping) {
		this(builder, instance, report, mapping, null);
	}

	public ContextBuilder(IBuilder builder, XbrlInstance instance, IReport report, DocumentMapping mapping,
			XmtTemplate template) {
		this.workBookMapping = mapping;
	}

	/** The mapping this builder was made for. */
	public DocumentMapping getWorkBookMapping() {
		return workBookMapping;
	}

	public void setDateCache(XmtDateCache dateCache) {
	}

	public void setContextNaming(ContextNaming contextNaming) {
	}

	public void setBuildNew(boolean buildNew) {
	}

	/** Plain stand-in: no context is made; null. */
	public String build(XbrlConcept concept, MapItemType item) {
		return null;
	}

	/** Plain stand-in: no context is made; null. */
	public String build(XbrlConcept concept, MapItemType item, WdContentControl control) {
		return null;
	}

	/** Plain stand-in: no context is made; null. */
	public String build(XbrlConcept concept) {
		return null;
	}

	/** Plain stand-in: no context is made; null. */
	public String build(XbrlConcept concept, Context sourceContext) {
		return null;
	}

	/** Plain stand-in: no period context is made; null. */
	public String build(String startDate, String endDate) {
		return null;
	}

	/** Plain stand-in: no context id is worked out; null. */
	public String getContextId(XbrlConcept concept, MapItemType item) {
		return null;
	}

	/** Plain stand-in: this builder holds no contexts; null. */
	public Context getContext(String contextId) {
		return null;
	}

	/** Plain stand-in: the member is not applied to later contexts. */
	public void setMemberConcept(MapDimension dimension, String memberConcept) {
	}

	/** Plain stand-in: no dimension value is matched; null. */
	public Object isDynamicMatch(MapItemType item, Fact fact, XbrlConcept tupleConcept) {
		return null;
	}
}
