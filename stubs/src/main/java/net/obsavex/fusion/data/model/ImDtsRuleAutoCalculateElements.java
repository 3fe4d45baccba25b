// Stand-in for net.obsavex.fusion.data.model.ImDtsRuleAutoCalculateElements, a class of a library no registry serves; called members only.
// Plain: an element of an automatic calculation rule (keeps what is set).
package net.obsavex.fusion.data.model;

public class ImDtsRuleAutoCalculateElements {

	private String elementCode;
	private Integer elementOrder;
	private String periodRef;
	private String segments;
	private String scenarioTransfer;
	private String elementTuple;
	private String elementParentCode;

	public String getElementCode() {
		return elementCode;
	}

	public Integer getElementOrder() {
		return elementOrder;
	}

	public String getPeriodRef() {
		return periodRef;
	}

	public String getSegments() {
		return segments;
	}

	public String getScenarioTransfer() {
		return scenarioTransfer;
	}

	public String getElementTuple() {
		return elementTuple;
	}

	public String getElementParentCode() {
		return elementParentCode;
	}
}
