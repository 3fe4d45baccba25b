// Stand-in for net.obsavex.xbrl.core.XbrlOptions, a class of a library no registry serves; called members only.
// The loading and validation options the callers set; only the accelerate types are read back, so only they are
// kept.
package net.obsavex.xbrl.core;

import java.util.EnumSet;
import java.util.Map;

public class XbrlOptions {
	private EnumSet<AccelerateType> accelerateType = EnumSet.noneOf(AccelerateType.class);

	public void setValidate(boolean validate) {
	}

	public void setValidateFormula(boolean validateFormula) {
	}

	public void setValidateCalculation(boolean validateCalculation) {
	}

	public void setTraceLoading(boolean traceLoading) {
	}

	public void setTraceFormula(boolean traceFormula) {
	}

	public void setAutoEnhanceDTS(boolean autoEnhanceDTS) {
	}

	public EnumSet<AccelerateType> getAccelerateType() {
		return accelerateType;
	}

	public void setAccelerateType(EnumSet<AccelerateType> accelerateType) {
		this.accelerateType = accelerateType;
	}

	public void setLabelView(LabelView labelView) {
	}

	public void setRedefinedLabels(Map<String, String> redefinedLabels) {
	}

	public void setIgnoreFormulaException(boolean ignoreFormulaException) {
	}

	public void setAutoFix(boolean autoFix) {
	}

	public void setValidateTupleModel(boolean validateTupleModel) {
	}

	public void setValidateInstance(boolean validateInstance) {
	}
}
