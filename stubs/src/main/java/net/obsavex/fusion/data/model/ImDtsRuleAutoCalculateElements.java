// Stand-in for net.obsavex.fusion.data.model.ImDtsRuleAutoCalculateElements, a class of a library no registry serves; called members only.
// Plain: an element of an automatic calculation rule (keeps what is set).
package net.obsavex.fusion.data.model;

public class ImDtsRuleAutoCalculateElements {

	private String ruleId;
	private String elementCode;
	private Integer elementOrder;
	private String periodRef;
	private String segments;
	private String scenarioTransfer;
	private String elementTuple;
	private String elementParentCode;

	public ImDtsRuleAutoCalculateElements() {
	}

	public String getRuleId() {
		return ruleId;
	}

	public void setRuleId(String ruleId) {
		this.ruleId = ruleId;
	}

	public String getElementCode() {
		return elementCode;
	}

	public void setElementCode(String elementCode) {
		this.elementCode = elementCode;
	}

	public Integer getElementOrder() {
		return elementOrder;
	}

	public void setElementOrder(Integer elementOrder) {
		this.elementOrder = elementOrder;
	}

	public String getPeriodRef() {
		return periodRef;
	}

	public void setPeriodRef(String periodRef) {
		this.periodRef = periodRef;
	}

	public String getSegments() {
		return segments;
	}

	public void setSegments(String segments) {
		this.segments = segments;
	}

	public String getScenarioTransfer() {
		return scenarioTransfer;
	}

	public void setScenarioTransfer(String scenarioTransfer) {
		this.scenarioTransfer = scenarioTransfer;
	}

	public String getElementTuple() {
		return elementTuple;
	}

	public void setElementTuple(String elementTuple) {
		this.elementTuple = elementTuple;
	}

	public String getElementParentCode() {
		return elementParentCode;
	}

	public void setElementParentCode(String elementParentCode) {
		this.elementParentCode = elementParentCode;
	}
}
