// Stand-in for net.obsavex.xbrl.db.storage.ConfigColumn, a class of a library no registry serves; called members only.
// The column kind and java.sql.Types code come from the data type name (e.g. "DECIMAL(20,4)", "VARCHAR(200)").
package net.obsavex.xbrl.db.storage;

import java.sql.Types;

public class ConfigColumn {
	private String dataType;

	public ConfigColumn() {
	}

	public ConfigColumn(String columnName, String dataType) {
		this.dataType = dataType;
	}

	public void setColumnName(String columnName) {
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public void setColumnComment(String columnComment) {
	}

	public void setIndexKeyGroup(String indexKeyGroup) {
	}

	private String baseType() {
		if (dataType == null)
			return "";
		int p = dataType.indexOf('(');
		return (p == -1 ? dataType : dataType.substring(0, p)).trim().toUpperCase();
	}

	public boolean isDecimal() {
		String t = baseType();
		return t.equals("DECIMAL") || t.equals("NUMERIC") || t.equals("NUMBER");
	}

	public boolean isClob() {
		String t = baseType();
		return t.equals("CLOB") || t.equals("TEXT") || t.equals("LONGTEXT") || t.equals("MEDIUMTEXT");
	}

	public boolean isBlob() {
		String t = baseType();
		return t.equals("BLOB") || t.equals("BYTEA") || t.equals("LONGBLOB");
	}

	public boolean isDate() {
		String t = baseType();
		return t.equals("DATE") || t.equals("DATETIME") || t.startsWith("TIMESTAMP");
	}

	public int getType() {
		if (isDecimal())
			return Types.DECIMAL;
		if (isClob())
			return Types.CLOB;
		if (isBlob())
			return Types.BLOB;
		if (isDate())
			return baseType().equals("DATE") ? Types.DATE : Types.TIMESTAMP;
		return Types.VARCHAR;
	}
}
