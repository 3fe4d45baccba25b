// Stand-in for net.obsavex.fusion.data.model.ImDtsRuleAutoCalculate, a class of a library no registry serves; called members only.
// Plain: an automatic calculation rule (keeps what is set).
package net.obsavex.fusion.data.model;

import java.util.Date;

public class ImDtsRuleAutoCalculate {

	private String ruleId;
	private String ruleCode;
	private String ruleName;
	private String ruleExpression;
	private String ruleStatus;
	private String marginRate;
	private String relatedTupleTag;
	private String productTypes;
	private String reportPeriods;
	private Date updatedDate;

	public String getRuleId() {
		return ruleId;
	}

	public String getRuleCode() {
		return ruleCode;
	}

	public String getRuleName() {
		return ruleName;
	}

	public String getRuleExpression() {
		return ruleExpression;
	}

	public String getRuleStatus() {
		return ruleStatus;
	}

	public String getMarginRate() {
		return marginRate;
	}

	public String getRelatedTupleTag() {
		return relatedTupleTag;
	}

	public String getProductTypes() {
		return productTypes;
	}

	public String getReportPeriods() {
		return reportPeriods;
	}

	public Date getUpdatedDate() {
		return updatedDate;
	}
}
