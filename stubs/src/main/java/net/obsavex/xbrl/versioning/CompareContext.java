// Stand-in for net.obsavex.xbrl.versioning.CompareContext, a class of a library no registry serves; called members only.
// The comparison settings the callers give, kept.
package net.obsavex.xbrl.versioning;

import java.util.List;
import java.util.Set;

import net.obsavex.xbrl.core.XbrlInstance;

public class CompareContext {
	private String templateCmpType;
	private boolean minPrecision;
	private boolean comparisonPreviousPeriodData;
	private String reportEndDate;
	private String reportType;
	private List<String> whiteConcepts;
	private List<String> ignoreConcepts;
	private Set<String> v1WhiteFactIDs;
	private Set<String> v1BlackFactIDs;
	private Set<String> v2WhiteFactIDs;
	private Set<String> v2BlackFactIDs;
	private int cmpMode;
	private String ignoreComparison;
	private String outputFileName;
	private CmpKeyType cmpKeyType;
	private XbrlInstance v1Xbrl;
	private XbrlInstance v2Xbrl;
	private String v1Caption;
	private String v2Caption;

	public void setTemplateCmpType(String templateCmpType) {
		this.templateCmpType = templateCmpType;
	}

	public void setMinPrecision(boolean minPrecision) {
		this.minPrecision = minPrecision;
	}

	public void setComparisonPreviousPeriodData(boolean comparisonPreviousPeriodData) {
		this.comparisonPreviousPeriodData = comparisonPreviousPeriodData;
	}

	public void setReportEndDate(String reportEndDate) {
		this.reportEndDate = reportEndDate;
	}

	public void setReportType(String reportType) {
		this.reportType = reportType;
	}

	public void setWhiteConcepts(List<String> whiteConcepts) {
		this.whiteConcepts = whiteConcepts;
	}

	public void setIgnoreConcepts(List<String> ignoreConcepts) {
		this.ignoreConcepts = ignoreConcepts;
	}

	public void setV1WhiteFactIDs(Set<String> v1WhiteFactIDs) {
		this.v1WhiteFactIDs = v1WhiteFactIDs;
	}

	public void setV1BlackFactIDs(Set<String> v1BlackFactIDs) {
		this.v1BlackFactIDs = v1BlackFactIDs;
	}

	public void setV2WhiteFactIDs(Set<String> v2WhiteFactIDs) {
		this.v2WhiteFactIDs = v2WhiteFactIDs;
	}

	public void setV2BlackFactIDs(Set<String> v2BlackFactIDs) {
		this.v2BlackFactIDs = v2BlackFactIDs;
	}

	public void setCmpMode(int cmpMode) {
		this.cmpMode = cmpMode;
	}

	public void setIgnoreComparison(String ignoreComparison) {
		this.ignoreComparison = ignoreComparison;
	}

	public void setOutputFileName(String outputFileName) {
		this.outputFileName = outputFileName;
	}

	public void setCmpKeyType(CmpKeyType cmpKeyType) {
		this.cmpKeyType = cmpKeyType;
	}

	public void setV1Xbrl(XbrlInstance v1Xbrl) {
		this.v1Xbrl = v1Xbrl;
	}

	public void setV2Xbrl(XbrlInstance v2Xbrl) {
		this.v2Xbrl = v2Xbrl;
	}

	public void setV1Caption(String v1Caption) {
		this.v1Caption = v1Caption;
	}

	public void setV2Caption(String v2Caption) {
		this.v2Caption = v2Caption;
	}
}
