/*
 * Bean for one financial item built by FinaItems: its label and the alias array split from the
 * configuration, left null when no alias is given.
 */
package net.obsavex.cloud.word.parser;

/**
 * 财务项目.
 * 
 */
public class FinaItem {
  private String label;
  private String alias[];

  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public String[] getAlias() {
    return alias;
  }

  /**
   * 置财务项目别名.
   * 
   * @param alias
   */
  public void setAlias(String[] alias) {
    this.alias = alias;
  }
}
