/*
 * Holds a column plus a comparison operator, used for default filter conditions. The operator
 * defaults to "=", and toString renders "column op " with a trailing space.
 */
package net.obsavex.cloud.word.query.impl;

import org.apache.commons.lang.StringUtils;

public class ConditionInfo extends ColumnInfo {

  static final String EQUAL = "=";
  static final String NOT_EQUAL = "<>";
  static final String LESS_THAN = "<";
  static final String LESS_EQUAL = "<=";
  static final String GREATER_THAN = ">";
  static final String GREATER_EQUAL = ">=";
  static final String IN = "in";
  static final String LIKE = "like";
  private String op = EQUAL;

  public String getOp() {
    return op;
  }

  public void setOp(String op) {
    // An empty or unrecognized operator, including "in", falls back to "=". Accepted operators
    // keep the case they were given, for example "LIKE".
    if (StringUtils.isEmpty(op)) {
      op = EQUAL;
    } else if ((EQUAL.equalsIgnoreCase(op) || NOT_EQUAL.equalsIgnoreCase(op) || LESS_THAN.equalsIgnoreCase(op)
        || LESS_EQUAL.equalsIgnoreCase(op) || GREATER_THAN.equalsIgnoreCase(op) || GREATER_EQUAL.equalsIgnoreCase(op)
        || LIKE.equalsIgnoreCase(op)) && !IN.equalsIgnoreCase(op)) {
      // 合法
    } else {
      op = EQUAL;
    }
    this.op = op;
  }

  @Override
  public String toString() {
    return new StringBuilder(String.valueOf(super.getColumnName())).append(" ").append(this.getOp()).append(" ").toString();
  }

}
