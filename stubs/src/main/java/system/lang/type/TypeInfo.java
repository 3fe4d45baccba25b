// Stand-in for system.lang.type.TypeInfo, a class of a library no registry serves; called members only.
// A data type definition (a row of cr_data_type): keeps what is set and read back.
package system.lang.type;

public class TypeInfo {

	private String dateFormat;
	private Integer fixLength;
	private Integer maxLength;
	private String maxValue;
	private Integer minLength;
	private String minValue;
	private String regexExpression;
	private String typeName;
	private String errorMessage;

	public void setTypeId(String typeId) {
	}

	public void setBaseType(String baseType) {
	}

	public void setCheckClass(String checkClass) {
	}

	public String getDateFormat() {
		return dateFormat;
	}

	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}

	public void setEnumType(String enumType) {
	}

	public Integer getFixLength() {
		return fixLength;
	}

	public void setFixLength(Integer fixLength) {
		this.fixLength = fixLength;
	}

	public void setListType(String listType) {
	}

	public Integer getMaxLength() {
		return maxLength;
	}

	public void setMaxLength(Integer maxLength) {
		this.maxLength = maxLength;
	}

	public String getMaxValue() {
		return maxValue;
	}

	public void setMaxValue(String maxValue) {
		this.maxValue = maxValue;
	}

	public Integer getMinLength() {
		return minLength;
	}

	public void setMinLength(Integer minLength) {
		this.minLength = minLength;
	}

	public String getMinValue() {
		return minValue;
	}

	public void setMinValue(String minValue) {
		this.minValue = minValue;
	}

	public void setRefTypeId(String refTypeId) {
	}

	public String getRegexExpression() {
		return regexExpression;
	}

	public void setRegexExpression(String regexExpression) {
		this.regexExpression = regexExpression;
	}

	public void setTypeCode(String typeCode) {
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
