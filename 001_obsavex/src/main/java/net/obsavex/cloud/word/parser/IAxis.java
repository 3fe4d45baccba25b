/*
 * Axis key names used in AxisContainer maps; considateType is the one read by
 * AxisContainer.toString.
 */
package net.obsavex.cloud.word.parser;

public interface IAxis {
  /**
   * 合并/非合并.
   */
  public final static String considateType = "considateType";
  /**
   * 组成部分: 合并单位的分类.
   */
  public final static String compRole = "compRole";

  /**
   * 主体公司.
   */
  public final static String companyName = "companyName";
}
