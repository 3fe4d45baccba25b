// Stand-in for net.obsavex.fusion.data.model.ImDtsRuleAutoCalculatePreconditions, a class of a library no registry serves; called members only.
// Plain: a precondition of an automatic calculation rule (keeps what is set).
package net.obsavex.fusion.data.model;

public class ImDtsRuleAutoCalculatePreconditions {

	private String preconditionType;
	private String preconditionTypeValue;
	private String logicOperation;
	private String andorRelation;

	public String getPreconditionType() {
		return preconditionType;
	}

	public String getPreconditionTypeValue() {
		return preconditionTypeValue;
	}

	public String getLogicOperation() {
		return logicOperation;
	}

	public String getAndorRelation() {
		return andorRelation;
	}
}
