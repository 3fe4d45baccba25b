// Stand-in for net.obsavex.xbrl.core.XbrlOptions, a class of a library no registry serves; called members only.
// The loading and validation options the callers set; kept.
package net.obsavex.xbrl.core;

import java.util.EnumSet;
import java.util.Map;

public class XbrlOptions {
	private boolean validate = true;
	private boolean validateFormula;
	private boolean validateCalculation;
	private boolean traceLoading;
	private boolean traceFormula;
	private boolean autoEnhanceDTS;
	private EnumSet<AccelerateType> accelerateType = EnumSet.noneOf(AccelerateType.class);
	private LabelView labelView;
	private Map<String, String> redefinedLabels;
	private boolean ignoreFormulaException;
	private boolean autoFix;
	private boolean validateTupleModel = true;
	private boolean validateInstance = true;

	public void setValidate(boolean validate) {
		this.validate = validate;
	}

	public void setValidateFormula(boolean validateFormula) {
		this.validateFormula = validateFormula;
	}

	public void setValidateCalculation(boolean validateCalculation) {
		this.validateCalculation = validateCalculation;
	}

	public void setTraceLoading(boolean traceLoading) {
		this.traceLoading = traceLoading;
	}

	public void setTraceFormula(boolean traceFormula) {
		this.traceFormula = traceFormula;
	}

	public void setAutoEnhanceDTS(boolean autoEnhanceDTS) {
		this.autoEnhanceDTS = autoEnhanceDTS;
	}

	public EnumSet<AccelerateType> getAccelerateType() {
		return accelerateType;
	}

	public void setAccelerateType(EnumSet<AccelerateType> accelerateType) {
		this.accelerateType = accelerateType;
	}

	public void setLabelView(LabelView labelView) {
		this.labelView = labelView;
	}

	public void setRedefinedLabels(Map<String, String> redefinedLabels) {
		this.redefinedLabels = redefinedLabels;
	}

	public void setIgnoreFormulaException(boolean ignoreFormulaException) {
		this.ignoreFormulaException = ignoreFormulaException;
	}

	public void setAutoFix(boolean autoFix) {
		this.autoFix = autoFix;
	}

	public void setValidateTupleModel(boolean validateTupleModel) {
		this.validateTupleModel = validateTupleModel;
	}

	public void setValidateInstance(boolean validateInstance) {
		this.validateInstance = validateInstance;
	}
}
