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

	public ImDtsRuleAutoCalculate() {
	}

	public String getRuleId() {
		return ruleId;
	}

	public void setRuleId(String ruleId) {
		this.ruleId = ruleId;
	}

	public String getRuleCode() {
		return ruleCode;
	}

	public void setRuleCode(String ruleCode) {
		this.ruleCode = ruleCode;
	}

	public String getRuleName() {
		return ruleName;
	}

	public void setRuleName(String ruleName) {
		this.ruleName = ruleName;
	}

	public String getRuleExpression() {
		return ruleExpression;
	}

	public void setRuleExpression(String ruleExpression) {
		this.ruleExpression = ruleExpression;
	}

	public String getRuleStatus() {
		return ruleStatus;
	}

	public void setRuleStatus(String ruleStatus) {
		this.ruleStatus = ruleStatus;
	}

	public String getMarginRate() {
		return marginRate;
	}

	public void setMarginRate(String marginRate) {
		this.marginRate = marginRate;
	}

	public String getRelatedTupleTag() {
		return relatedTupleTag;
	}

	public void setRelatedTupleTag(String relatedTupleTag) {
		this.relatedTupleTag = relatedTupleTag;
	}

	public String getProductTypes() {
		return productTypes;
	}

	public void setProductTypes(String productTypes) {
		this.productTypes = productTypes;
	}

	public String getReportPeriods() {
		return reportPeriods;
	}

	public void setReportPeriods(String reportPeriods) {
		this.reportPeriods = reportPeriods;
	}

	public Date getUpdatedDate() {
		return updatedDate;
	}

	public void setUpdatedDate(Date updatedDate) {
		this.updatedDate = updatedDate;
	}
}
