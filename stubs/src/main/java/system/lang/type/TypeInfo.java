// Stand-in for system.lang.type.TypeInfo, a class of a library no registry serves; called members only.
// A data type definition (a row of cr_data_type): keeps what is set.
package system.lang.type;

public class TypeInfo {

	private String typeId;
	private String baseType;
	private String checkClass;
	private String dateFormat;
	private String enumType;
	private Integer fixLength;
	private String listType;
	private Integer maxLength;
	private String maxValue;
	private Integer minLength;
	private String minValue;
	private String refTypeId;
	private String regexExpression;
	private String typeCode;
	private String typeName;
	private String errorMessage;

	public void setTypeId(String typeId) {
		this.typeId = typeId;
	}

	public void setBaseType(String baseType) {
		this.baseType = baseType;
	}

	public void setCheckClass(String checkClass) {
		this.checkClass = checkClass;
	}

	public String getDateFormat() {
		return dateFormat;
	}

	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}

	public void setEnumType(String enumType) {
		this.enumType = enumType;
	}

	public Integer getFixLength() {
		return fixLength;
	}

	public void setFixLength(Integer fixLength) {
		this.fixLength = fixLength;
	}

	public void setListType(String listType) {
		this.listType = listType;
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
		this.refTypeId = refTypeId;
	}

	public String getRegexExpression() {
		return regexExpression;
	}

	public void setRegexExpression(String regexExpression) {
		this.regexExpression = regexExpression;
	}

	public void setTypeCode(String typeCode) {
		this.typeCode = typeCode;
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
