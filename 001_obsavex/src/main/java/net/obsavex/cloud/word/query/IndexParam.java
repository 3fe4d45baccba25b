/*
 * Represents one named query parameter with its value, declared type string, display title and
 * description, and UI hints, and classifies that type for IDataType through getType. The type is
 * worked out lazily from parameterType and cached in cachedType. ensureParameterType supplies a
 * default when no type is set. Equality compares names, values and descriptive fields, and the
 * hash uses only the name.
 */
package net.obsavex.cloud.word.query;

import com.alibaba.fastjson.annotation.JSONType;

import java.sql.Types;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * prepared is left out of fastjson output here and out of Jackson output by JsonIgnore on
 * isPrepared.
 */
@JSONType(ignores = { "prepared" })
public class IndexParam implements Cloneable, IDataType {
	public IndexParam() {
	}

	// Compares eight string fields with null-safe StringUtils.equals, ignoring id, prepared and
	// the cached type; columnName is compared as stored, not through its defaulting getter.
	@Override
	public boolean equals(Object o) {
		if (o == null || (o instanceof IndexParam == false))
			return false;

		IndexParam ip = (IndexParam) o;

		if (!StringUtils.equals(this.parameterName, ip.parameterName))
			return false;

		if (!StringUtils.equals(this.parameterValue, ip.parameterValue))
			return false;

		if (!StringUtils.equals(this.parameterType, ip.parameterType))
			return false;

		if (!StringUtils.equals(this.columnName, ip.columnName))
			return false;

		if (!StringUtils.equals(this.title, ip.title))
			return false;

		if (!StringUtils.equals(this.description, ip.description))
			return false;

		if (!StringUtils.equals(this.panelType, ip.panelType))
			return false;

		if (!StringUtils.equals(this.selectOptionValue, ip.selectOptionValue))
			return false;

		return true;
	}

	// The shallow copy also carries over cachedType, which matches the copied parameterType until
	// either is changed.
	@Override
	public IndexParam clone() {
		try {
			return (IndexParam) super.clone();
		} catch (Exception e) {
			e.printStackTrace();
			return this;
		}
	}

	public IndexParam(String paramName, String paramValue) {
		this.parameterName = paramName;
		this.parameterValue = paramValue;
	}

	public IndexParam(String paramName, String paramValue, String paramType) {
		this.parameterName = paramName;
		this.parameterValue = paramValue;
		this.parameterType = paramType;
	}

	public IndexParam(String id, String paramName, String title, String desc,
			String paramType, String parameterValue, String columnName) {
		this.id = id;
		this.parameterName = paramName;
		this.title = title;
		this.description = desc;
		this.parameterType = paramType;
		this.parameterValue = parameterValue;
		this.columnName = columnName;
	}

	// A looser check than equals: only name and value must match, null-safely, so two parameters
	// with different titles or types can still pass here.
	public boolean isEquals(IndexParam oip) {
		if (oip == null)
			return false;

		boolean bRet = true;
		if (!StringUtils.equals(this.parameterName, oip.getParameterName())) {
			bRet = false;
		} else if (!StringUtils.equals(this.parameterValue,
				oip.getParameterValue())) {
			bRet = false;
		}
		return bRet;
	}

	// Uses only parameterName, which equals also requires to match, so equal parameters hash
	// alike.
	@Override
	public int hashCode() {
		return this.parameterName.hashCode();
	}
	private String id;
	private String parameterName;
	private String title;
	private String description;
	private String parameterType;
	private String parameterValue;
	private String columnName;
	private String panelType;
	private String selectOptionValue;
	private boolean prepared;

	public String getDescription() {
		return description;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getParameterName() {
		return parameterName;
	}

	public void setParameterName(String parameterName) {
		this.parameterName = parameterName;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getParameterType() {
		return parameterType;
	}

	public void setParameterType(String parameterType) {
		this.parameterType = parameterType;
	}

	public String getParameterValue() {
		return parameterValue;
	}

	public void setParameterValue(String parameterValue) {
		this.parameterValue = parameterValue;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	// Defaults the column to the parameter name without storing it; reportPeriodType is left
	// without a column.
	public String getColumnName() {
		if (StringUtils.isEmpty(columnName)
				&& !"reportPeriodType".equals(this.parameterName)) {
			return this.parameterName;
		}
		return columnName;
	}

	@Override
	public String toString() {
		return new StringBuilder().append(parameterName).append(" = ")
				.append(parameterValue).toString();
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	// Integer.MAX_VALUE marks the type as not yet computed, since it is none of the five codes
	// getType assigns.
	private int cachedType = Integer.MAX_VALUE;

	// Writes "VARCHAR(100)" into parameterType when it is null, so the default becomes part of the
	// object and later shows in getParameterType and equals.
	String ensureParameterType() {
		if (parameterType == null) {
			parameterType = "VARCHAR(100)";
		}
		return parameterType;
	}

	public String getPanelType() {
		return panelType;
	}

	public void setPanelType(String panelType) {
		this.panelType = panelType;
	}

	// Matches parameterType by prefix in this order and defaults to VARCHAR: "NUMBER(18,2)" gives
	// DECIMAL, "TIMESTAMP" gives DATE, and "TEXT" stays VARCHAR. The result is computed on the
	// first call only and reused afterwards.
	@Override
	public int getType() {
		if (cachedType == Integer.MAX_VALUE) {
			cachedType = Types.VARCHAR;
			String pt = ensureParameterType();
			if (pt.startsWith("NUMBER") || pt.startsWith("INTEGER")
					|| pt.startsWith("BIGINT"))
				cachedType = Types.DECIMAL;
			else if (pt.startsWith("DATE") || pt.startsWith("TIMESTAMP"))
				cachedType = Types.DATE;
			else if (pt.startsWith("CLOB"))
				cachedType = Types.CLOB;
			else if (pt.startsWith("BLOB"))
				cachedType = Types.BLOB;
		}

		return cachedType;
	}

	// Each is* check compares against the single code from getType, so at most one of the five is
	// true for a parameter.
	@Override
	public boolean isVarchar() {
		if (getType() == Types.VARCHAR)
			return true;
		return false;
	}

	@Override
	public boolean isDecimal() {
		if (getType() == Types.DECIMAL)
			return true;
		return false;
	}

	@Override
	public boolean isClob() {
		if (getType() == Types.CLOB)
			return true;
		return false;
	}

	@Override
	public boolean isDate() {
		if (getType() == Types.DATE)
			return true;
		return false;
	}

	@Override
	public boolean isBlob() {
		if (getType() == Types.BLOB)
			return true;
		return false;
	}

	public String getSelectOptionValue() {
		return selectOptionValue;
	}

	public void setSelectOptionValue(String selectOptionValue) {
		this.selectOptionValue = selectOptionValue;
	}

	@JsonIgnore
	public boolean isPrepared() {
		return prepared;
	}

	public void setPrepared(boolean prepared) {
		this.prepared = prepared;
	}

}
