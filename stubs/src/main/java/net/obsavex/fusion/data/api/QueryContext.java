// Stand-in for net.obsavex.fusion.data.api.QueryContext, a class of a library no registry serves; called members only.
// Plain: what a data pass queries against: its report context and the DTS of the active report.
package net.obsavex.fusion.data.api;

import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;

public class QueryContext {

	private ReportContext reportContext;
	private TaxonomySet activeDTS;

	public ReportContext getReportContext() {
		return reportContext;
	}

	public void setReportContext(ReportContext reportContext) {
		this.reportContext = reportContext;
	}

	public TaxonomySet getActiveDTS() {
		return activeDTS;
	}

	public void setActiveDTS(TaxonomySet activeDTS) {
		this.activeDTS = activeDTS;
	}

	/** True when the concept (a prefixed name) is numeric in the active DTS. */
	public boolean isNumericItem(String concept) {
		if (activeDTS == null || concept == null)
			return false;
		XbrlConcept c = activeDTS.getConcept(concept);
		return c != null && c.isNumeric();
	}
}
