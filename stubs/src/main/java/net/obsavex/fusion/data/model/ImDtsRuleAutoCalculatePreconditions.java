// Stand-in for net.obsavex.fusion.data.model.ImDtsRuleAutoCalculatePreconditions, a class of a library no registry serves; called members only.
// Plain: a precondition of an automatic calculation rule (keeps what is set).
package net.obsavex.fusion.data.model;

public class ImDtsRuleAutoCalculatePreconditions {

	private String ruleId;
	private String preconditionType;
	private String preconditionTypeValue;
	private String logicOperation;
	private String andorRelation;

	public ImDtsRuleAutoCalculatePreconditions() {
	}

	public String getRuleId() {
		return ruleId;
	}

	public void setRuleId(String ruleId) {
		this.ruleId = ruleId;
	}

	public String getPreconditionType() {
		return preconditionType;
	}

	public void setPreconditionType(String preconditionType) {
		this.preconditionType = preconditionType;
	}

	public String getPreconditionTypeValue() {
		return preconditionTypeValue;
	}

	public void setPreconditionTypeValue(String preconditionTypeValue) {
		this.preconditionTypeValue = preconditionTypeValue;
	}

	public String getLogicOperation() {
		return logicOperation;
	}

	public void setLogicOperation(String logicOperation) {
		this.logicOperation = logicOperation;
	}

	public String getAndorRelation() {
		return andorRelation;
	}

	public void setAndorRelation(String andorRelation) {
		this.andorRelation = andorRelation;
	}
}
