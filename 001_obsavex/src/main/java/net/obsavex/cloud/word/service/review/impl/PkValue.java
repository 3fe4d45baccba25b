/*
 * Pairs a primary-key column name with its value; ordering uses the name alone.
 */
package net.obsavex.cloud.word.service.review.impl;

public class PkValue implements Comparable<PkValue> {
	
	public PkValue(String name, String value) {
		super();
		this.setColumnName(name);
		this.setColumnValue(value);
	}
	/**
	 * Values are ignored, so two entries for the same column compare equal; a null name on either
	 * side throws NullPointerException.
	 */
	@Override
	public int compareTo(PkValue o) {
		return this.getColumnName().compareTo(o.getColumnName());
	}

	public String getColumnValue() {
		return columnValue;
	}

	public void setColumnValue(String columnValue) {
		this.columnValue = columnValue;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	private String columnName;
	private String columnValue;
}
