/*
 * Holds column metadata. The textual data type is mapped once, by prefix, to a java.sql.Types
 * code, and the is* checks compare against that code.
 */
package net.obsavex.cloud.word.query.impl;

import java.sql.Types;

import net.obsavex.cloud.word.query.IDataType;

public class ColumnInfo implements IDataType {
  private String columnName;
  private String dataType;

  public String getColumnName() {
    return columnName;
  }

  public void setColumnName(String columnName) {
    this.columnName = columnName;
  }

  public String getDataType() {
    // A missing type defaults to VARCHAR(100), which getType maps to VARCHAR.
    if (dataType == null) {
      dataType = "VARCHAR(100)";
    }
    return dataType;
  }

  public void setDataType(String dataType) {
    this.dataType = dataType;
  }

  /**
   * Integer.MAX_VALUE means the code has not been computed yet. Calling setDataType after the
   * first getType call does not change the cached code.
   */
  private int type = Integer.MAX_VALUE;

  @Override
  public int getType() {

    if (type == Integer.MAX_VALUE) {
      type = Types.VARCHAR;
      String dt = this.getDataType();
      // Prefixes are matched against the stored type text. NUMERIC(18,2) maps to DECIMAL, DATETIME
      // or TIMESTAMP(6) to DATE, and unmatched types such as OID or TEXT stay VARCHAR.
      if (dt.startsWith("NUMERIC") || dt.startsWith("NUMBER") || dt.startsWith("INTEGER") || dt.startsWith("BIGINT")) {
        type = Types.DECIMAL;
      } else if (dt.startsWith("DATE") || dt.startsWith("TIMESTAMP")) {
        type = Types.DATE;
      } else if (dt.startsWith("CLOB")) {
        type = Types.CLOB;
      } else if (dt.startsWith("BLOB")) {
        type = Types.BLOB;
      } else if (dt.startsWith("OID")) {
        // OID 字段保持 VARCHAR 类型
      }
    }
    return this.type;
  }

  @Override
  public boolean isVarchar() {
    return this.getType() == Types.VARCHAR ? true : false;
  }

  @Override
  public boolean isDecimal() {
    return this.getType() == Types.DECIMAL ? true : false;
  }

  @Override
  public boolean isClob() {
    return this.getType() == Types.CLOB ? true : false;
  }

  @Override
  public boolean isDate() {
    return this.getType() == Types.DATE ? true : false;
  }

  @Override
  public boolean isBlob() {
    return this.getType() == Types.BLOB ? true : false;
  }

}
