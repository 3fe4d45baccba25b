/*
 * Plain name and value pair for one axis, the entry type held in AxisContainer maps; filled by
 * either the constructor or the setters.
 */
package net.obsavex.cloud.word.parser;

public class AxisLine implements IAxis {
  private String axisName;
  private String axisValue;

  public AxisLine() {

  }

  public AxisLine(String name, String value) {
    this.axisName = name;
    this.axisValue = value;
  }

  public String getAxisName() {
    return axisName;
  }

  public void setAxisName(String axisName) {
    this.axisName = axisName;
  }

  public String getAxisValue() {
    return axisValue;
  }

  public void setAxisValue(String axisValue) {
    this.axisValue = axisValue;
  }

}
