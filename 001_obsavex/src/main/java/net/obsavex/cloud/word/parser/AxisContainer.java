/*
 * Keeps the dimension context of one data node as a map from axis name to AxisLine, plus a scale,
 * a currency and a period, linked to an optional parent container. Axis lookups fall back only to
 * the direct parent's own map, while scale, currency and the ParseContext are searched up the
 * whole chain. hashCode and equals identify a context by its period and by the axis values that
 * differ from the ParseContext defaults, so some container in the chain must hold a context before
 * either is called.
 */
package net.obsavex.cloud.word.parser;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.xbrl.word.report.DataFixer;
import org.xbrl.word.tagging.OutlineNode;

/**
 * 各数据节点维度上下文.
 * 使用父子结构来实现继承和数据复用功能.
 */
public class AxisContainer extends HashMap<String, AxisLine> {

  private static final long serialVersionUID = 1L;
  private OutlineNode header;
  private AxisContainer parent;

  // 取值倍数
  private String scale;

  // 币种
  private String currency;

  // 期间
  private String[] period = DataFixer.NO_PERIOD;

  /**
   * Set only by the ParseContext constructor; when null, getContext asks the parent chain.
   */
  private ParseContext context;

  public String[] getPeriod() {
    return period;
  }

  public void setPeriod(String[] period) {
    this.period = period;
  }

  public AxisContainer() {

  }

  public AxisContainer(AxisContainer parent) {
    this.parent = parent;
  }

  public OutlineNode getHeader() {
    return header;
  }

  /**
   * Only this map is checked, so an existing local value is kept, and an entry held only by the
   * parent does not block the add.
   */
  public void addAxis(String name, String value) {
    AxisLine al = this.get(name);
    if (al == null)
      this.put(name, new AxisLine(name, value));
  }

  public void setHeader(OutlineNode header) {
    this.header = header;
  }

  public AxisContainer getParent() {
    return parent;
  }

  public void setParent(AxisContainer parent) {
    this.parent = parent;
  }

  public String getScale() {
    return scale;
  }

  public void setScale(String scaleValue) {
    this.scale = scaleValue;
  }

  public String getCurrency() {
    return currency;
  }

  public void setCurrency(String currency) {
    this.currency = currency;
  }

  /**
   * Searches this map, then the parent's own map through the plain HashMap get, so a grandparent's
   * entries are never reached.
   */
  public AxisLine getAxis(String name) {
    AxisLine v = this.get(name);
    if (v == null && this.parent != null) {
      v = this.parent.get(name);
    }
    return v;
  }

  public String getAxisValue(String name) {
    AxisLine v = this.get(name);
    if (v == null && this.parent != null) {
      v = this.parent.get(name);
    }
    return v != null ? v.getAxisValue() : null;
  }

  /**
   * Returns the first non-empty scale walking up the chain, so an empty string counts as unset;
   * null when no ancestor has one. getEffectCurrency works the same way for currency.
   */
  public String getEffectScale() {
    if (!StringUtils.isEmpty(this.scale)) {
      return this.scale;
    }
    if (this.parent != null) {
      return this.parent.getEffectScale();
    }
    return null;
  }

  public String getEffectCurrency() {
    if (!StringUtils.isEmpty(this.currency)) {
      return this.currency;
    }
    if (this.parent != null) {
      return this.parent.getEffectCurrency();
    }
    return null;
  }

  @Override
  public String toString() {
    // For example scale '1000', no currency, period {'a','b'} and considateType 'c' give ' 1000
    // a-b[c]'; the consolidation type appears only when a period is present.
    StringBuilder sb = new StringBuilder();
    if (getEffectScale() != null) {
      sb.append(" ").append(getEffectScale()).append(" ");
    }
    if (getEffectCurrency() != null) {
      sb.append(" ").append(getEffectCurrency()).append(" ");
    }

    if (this.period != null && this.period.length > 0) {
      sb.append(this.period[0]);

      if (this.period != null && this.period.length > 1) {
        sb.append("-");
        sb.append(this.period[1]);
      }

      String tt = getAxisValue(IAxis.considateType);
      if (tt != null) {
        sb.append("[").append(tt);
        sb.append("]");
      }
    }
    return sb.toString();
  }

  /**
   * Cached hashCode; zero means not computed yet, so it is filled on first use and later changes
   * to period or axes do not update it.
   */
  private int hash;

  public AxisContainer(ParseContext context) {
    this.context = context;
  }

  public ParseContext getContext() {
    if (this.context != null)
      return this.context;
    return this.parent != null ? this.parent.getContext() : null;
  }

  /**
   * Adds the hash of the last period entry and, for each default axis whose default is null, the
   * hash of this container's value for it; axes with a non-null default never contribute.
   */
  public int hashCode() {
    if (hash == 0) {
      // 加入期间
      if (period != null && period.length > 0) {
        hash += period[period.length - 1].hashCode();
      }

      // 加入仅维度.
      Map<String, String> defaults = getContext().getAxisDefaults();
      for (Entry<String, String> e : defaults.entrySet()) {
        String dv = e.getValue(); // 默认维度值
        String av = getAxisValue(e.getKey());
        if (!StringUtils.equals(dv, av) && dv == null) {
          // 累加特定值
          hash += (av != null ? av.hashCode() : 0);
        }
      }

    }
    return hash;
  }

  /**
   * Both sides need a non-empty period; equal-length periods must match entry by entry, otherwise
   * only the last entries are compared, so {'2012','2013'} matches {'2013'}. Axis values then go
   * through getAxisValue(name, default), which turns a value equal to the default into null, so an
   * explicit default and an absent axis count as equal.
   */
  public boolean equals(Object obj) {
    if (!(obj instanceof AxisContainer))
      return false;
    if (this == obj)
      return true;
    AxisContainer o = (AxisContainer) obj;

    // 存在期间
    if (period == null || period.length <= 0 || o.period == null || o.period.length <= 0)
      return false;

    if (period.length == o.period.length) {
      for (int i = 0; i < period.length; i++) {
        if (!StringUtils.equals(period[i], o.period[i]))
          return false;
      }
    }
    // 以后期为准
    else if (!StringUtils.equals(period[period.length - 1], o.period[o.period.length - 1]))
      return false;

    // 最后验证维度值
    Map<String, String> defaults = getContext().getAxisDefaults();
    for (Entry<String, String> e : defaults.entrySet()) {
      String dv = e.getValue(); // 默认维度值
      String a1 = this.getAxisValue(e.getKey(), dv);
      String a2 = o.getAxisValue(e.getKey(), dv);
      if (!StringUtils.equals(a2, a1))
        return false;
    }
    return true;
  }

  /**
   * 获取维度值.
   * 
   * @param name 参数
   * @param ctx 要参照的父上下文
   * @return
   */
  public String getAxisValue(String name, final ParseContext ctx) {
    // Returns the value only when the context has no default for the name; whenever a default
    // exists the result is null, and both null also gives null.
    String dv = ctx.getAxisDefault(name);
    String a1 = this.getAxisValue(name);
    if (StringUtils.equals(dv, a1)) {
      return null;
    }
    if (dv == null) {
      return a1;
    }
    return null;
  }

  /**
   * 获取维度值.
   * 
   * @param name 参数
   * @param dv 默认维度值
   * @return
   */
  public String getAxisValue(String name, final String dv) {
    // Gives null when the found value equals dv, including both null, and the found value in every
    // other case.
    String a0 = this.getAxisValue(name);
    if (StringUtils.equals(dv, a0)) {
      return null;
    }
    if (dv == null) {
      return a0;
    }
    return a0;
  }

}
