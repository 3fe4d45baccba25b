// Stand-in for net.obsavex.xbrl.versioning.CompareContext, a class of a library no registry serves; called members only.
// The comparison settings the callers give; plain: not kept, as nothing reads them back.
package net.obsavex.xbrl.versioning;

import java.util.List;
import java.util.Set;

import net.obsavex.xbrl.core.XbrlInstance;

public class CompareContext {
	public void setTemplateCmpType(String templateCmpType) {
	}

	public void setMinPrecision(boolean minPrecision) {
	}

	public void setComparisonPreviousPeriodData(boolean comparisonPreviousPeriodData) {
	}

	public void setReportEndDate(String reportEndDate) {
	}

	public void setReportType(String reportType) {
	}

	public void setWhiteConcepts(List<String> whiteConcepts) {
	}

	public void setIgnoreConcepts(List<String> ignoreConcepts) {
	}

	public void setV1WhiteFactIDs(Set<String> v1WhiteFactIDs) {
	}

	public void setV1BlackFactIDs(Set<String> v1BlackFactIDs) {
	}

	public void setV2WhiteFactIDs(Set<String> v2WhiteFactIDs) {
	}

	public void setV2BlackFactIDs(Set<String> v2BlackFactIDs) {
	}

	public void setCmpMode(int cmpMode) {
	}

	public void setIgnoreComparison(String ignoreComparison) {
	}

	public void setOutputFileName(String outputFileName) {
	}

	public void setCmpKeyType(CmpKeyType cmpKeyType) {
	}

	public void setV1Xbrl(XbrlInstance v1Xbrl) {
	}

	public void setV2Xbrl(XbrlInstance v2Xbrl) {
	}

	public void setV1Caption(String v1Caption) {
	}

	public void setV2Caption(String v2Caption) {
	}
}
