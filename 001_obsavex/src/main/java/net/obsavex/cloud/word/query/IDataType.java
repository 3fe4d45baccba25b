/*
 * Lets a typed value expose an int type code and test whether it is character, decimal, CLOB, date
 * or BLOB data.
 */
package net.obsavex.cloud.word.query;

public interface IDataType {

	/**
	 * 是否是字符型
	 */
	public boolean isVarchar();

	/**
	 * 是否是数字型
	 */
	public boolean isDecimal();

	/**
	 * 是否是Clob类型
	 */
	public boolean isClob();

	/**
	 * 是否是日期型
	 */
	public boolean isDate();

	public boolean isBlob();

	public int getType();
}
