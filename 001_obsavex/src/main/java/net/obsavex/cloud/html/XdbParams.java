/*
 * Holds report-generation parameters in a string-keyed map, with typed accessors for ids, report
 * dates, task ids and the data scheme. get consults an optional nested map first, then this map,
 * then falls back to alias keys or to values derived from the report dates, caching the derived
 * ones. containsKey applies the same aliases, so keys that get can produce count as present.
 */
package net.obsavex.cloud.html;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obsavex.cloud.word.util.DateUtil;

import org.springframework.util.StringUtils;
import org.xbrl.word.common.util.IniReader;

import system.xml.XmlBoolean;

public class XdbParams extends HashMap<String, Object> {

  private static final long serialVersionUID = 1L;

  /** 动态大纲场景 */
  public static final String DYNAMIC_OUTLINE_SCENARIO = "DYNAMIC_OUTLINE_SCENARIO";

  /** 是否动态大纲 */
  public static final String DYNAMIC_OUTLINE = "DYNAMIC_OUTLINE";

  /** 嵌套传递的参数集合 */
  protected Map<String, Object> nestedParams;

  /** 是否动态大纲 */
  public boolean isDynamicOutline() {
    // An absent flag reads as false; any stored value goes through XmlBoolean.valueOf.
    Object v = super.get(DYNAMIC_OUTLINE);
    return v == null ? false : (boolean) XmlBoolean.valueOf(v);
  }

  @SuppressWarnings("unchecked")
  public List<PageScenario> getPageScenario(boolean b) {
    // Returns the scenarios only when the stored value is a List; any other value or a missing key
    // gives null.
    Object v = this.get(DYNAMIC_OUTLINE_SCENARIO);
    return v instanceof List ? (List<PageScenario>) v : null;
  }

  public void setDynamicOutline(boolean v) {
    // Only true is stored; false removes the key, so isDynamicOutline falls back to its absent-key
    // result of false.
    if (v)
      super.put(DYNAMIC_OUTLINE, true);
    else {
      super.remove(DYNAMIC_OUTLINE);
    }
  }

  public String getReportType() {
    Object v = super.get("REPORT_TYPE");
    return v == null ? "GB0101" : v.toString();
  }

  public void setReportType(String v) {
    super.put("REPORT_TYPE", v);
  }

  public String getStockId() {
    Object v = super.get("STOCK_ID");
    return v == null ? "" : v.toString();
  }

  public void setStockId(String v) {
    super.put("STOCK_ID", v);
  }

  public String getReportId() {
    Object v = super.get("REPORT_ID");
    return v == null ? "" : v.toString();
  }

  public void setReportId(String v) {
    super.put("REPORT_ID", v);
  }

  public String getTaCode() {
    Object v = super.get("TA_CODE");
    return v == null ? "" : v.toString();
  }

  public void setTaCode(String v) {
    super.put("TA_CODE", v);
  }

  public String getStockCode() {
    Object v = super.get("STOCK_CODE");
    // Unlike the other id getters, a missing STOCK_CODE yields null rather than an empty string.
    return v == null ? null : v.toString();
  }

  public void setStockCode(String v) {
    super.put("STOCK_CODE", v);
  }

  public void setReportEndDate(Date date) {
    super.put("REPORT_END_DATE", date);

    super.put("END_DATE", date);

    // The year and ENDDATE derived from the end date are cached by get(); drop them so they are
    // derived again.
    super.remove("YYYY");
    super.remove("ENDDATE");

    // The date is stored even when it has a time of day, but a warning goes to standard error; a
    // time of 08:30 gives HOUR 8 and MINUTE 30 and triggers it.
    if (date != null) {
      Calendar c = Calendar.getInstance();
      c.setTime(date);
      if (c.get(Calendar.HOUR) != 0 || c.get(Calendar.MINUTE) != 0 || c.get(Calendar.SECOND) != 0
          || c.get(Calendar.MILLISECOND) != 0) {
        System.err.println(
            "报告截止日期可能错误：" + "REPORT_END_DATE = " + DateUtil.dateToString(date, "yyyy-MM-dd HH:mm:ss"));
      }
    }

  }

  public void setReportTitle(String t) {
    super.put("REPORT_TITLE", t);
  }

  public String getReportTitle() {
    return (String) super.get("REPORT_TITLE");
  }

  public IniReader getTemplateConfig(boolean b) {
    Object v = super.get("TEMPLATE.INI");
    return v instanceof IniReader ? (IniReader) v : null;
  }

  public void setReportNo(String v) {
    super.put("REPORT_NO", v);
  }

  public String getReportNo() {
    return (String) super.get("REPORT_NO");
  }

  public void setReportDiscDate(String v) {
    super.put("REPORT_DISC_DATE", v);
  }

  public String getReportDiscDate() {
    return (String) super.get("REPORT_DISC_DATE");
  }

  public Date getReportEndDate() {
    Object v = super.get("REPORT_END_DATE");
    return v instanceof Date ? (Date) v : null;
  }

  public void setReportStartDate(Date date) {
    // Mirrored under START_DATE; STARTDATE lookups in get are derived from REPORT_START_DATE.
    super.put("REPORT_START_DATE", date);
    super.put("START_DATE", date);
  }

  public Date getReportStartDate() {
    Object v = super.get("REPORT_START_DATE");
    return v instanceof Date ? (Date) v : null;
  }

  public void setCompId(String id) {
    super.put("COMP_ID", id);
  }

  public String getCompId() {
    // Reads through this.get, so a COMP_ID in the nested parameters overrides the local one.
    Object v = this.get("COMP_ID");
    return v == null ? "" : v.toString();
  }

  public String getCompCreatedDate() {
    Object v = this.get("COMP_CREATED_DATE");
    return v == null ? "" : v.toString();
  }

  public void setCompCreatedDate(String dt) {
    // Null or empty input is ignored, so an existing COMP_CREATED_DATE is kept rather than
    // cleared.
    if (!StringUtils.isEmpty(dt)) {
      super.put("COMP_CREATED_DATE", dt);
    }
  }

  public void setCompCreatedDate(Date d) {
    String dt = DateUtil.toShortDate(d);
    if (!StringUtils.isEmpty(dt)) {
      super.put("COMP_CREATED_DATE", dt);
    }
  }

  public void setTaskId(String taskId) {
    if (!StringUtils.isEmpty(taskId)) {
      super.put("TASK_ID", taskId);
    }
  }

  public String getTaskId() {
    Object v = super.get("TASK_ID");
    return (v != null) ? (v.toString()) : null;
  }

  public void setTaskTplId(String taskTplId) {
    if (!StringUtils.isEmpty(taskTplId)) {
      super.put("TASK_TPL_ID", taskTplId);
    }
  }

  public String getTaskTplId() {
    Object v = super.get("TASK_TPL_ID");
    return (v != null) ? (v.toString()) : null;
  }

  /**
   * 嵌套传递的参数集合
   */
  public Map<String, Object> getNestedParams() {
    // Created on first access; the map returned is the one get checks first, so entries added to
    // it take precedence over this map's own values.
    if (nestedParams == null)
      nestedParams = new HashMap<String, Object>();
    return nestedParams;
  }

  public void setNestedParams(Map<String, Object> params) {
    // Passing null turns off the nested lookup in get until getNestedParams creates a new empty
    // map.
    this.nestedParams = params;
  }

  @Override
  public Object put(String key, Object value) {
    // A null key stores nothing and returns null.
    if (key != null) {
      // Keys are stored upper-cased, so put("stock_code", v) is found by get("STOCK_CODE"); the
      // value returned is the previous one under the upper-case key.
      String upperKey = key.toUpperCase();
      if (upperKey != key) {
        super.put(upperKey, value);
      }
      return super.put(key.toUpperCase(), value);
    }
    return null;
  }

  @Override
  public boolean containsKey(Object key) {
    // Fallbacks are checked only when the key is absent: aliases are looked up by their target
    // key, and date-derived keys count as present whenever the matching report date is set.
    boolean ret = super.containsKey(key);
    if (!ret) {
      if ("PROD_CODE".equals(key)) {
        ret = this.containsKey("STOCK_CODE");
      } else if ("ORG_CODE".equals(key)) {
        ret = this.containsKey("COMPANY_CODE");
      } else if ("COMPANY_ID".equals(key)) {
        ret = this.containsKey("COMP_ID");
      } else if ("YYYY".equals(key)) {
        ret = (this.getReportEndDate() != null);
      } else if ("TRADECODE".equals(key)) {
        ret = super.containsKey("PROD_CODE");
        if (!ret)
          ret = super.containsKey("STOCK_CODE");
      } else if ("STARTDATE".equals(key)) {
        ret = (this.getReportStartDate() != null);
      } else if ("ENDDATE".equals(key)) {
        ret = (this.getReportEndDate() != null);
      }
    }
    return ret;
  }

  @Override
  public Object get(Object key) {
    Object v;

    // A non-null nested value wins over everything in this map; a null there falls through to the
    // local lookup.
    if (nestedParams != null) {
      v = nestedParams.get(key);
      if (v != null)
        return v;
    }

    // Fallbacks run only when no local value exists; each alias goes back through get, so the
    // nested parameters also apply to the target key.
    v = super.get(key);
    if (v == null) {
      if ("PROD_CODE".equals(key)) {
        return this.get("STOCK_CODE");
      } else if ("ORG_CODE".equals(key)) {
        return this.get("COMPANY_CODE");
      } else if ("COMPANY_ID".equals(key)) {
        return this.get("COMP_ID");
      } else if ("YYYY".equals(key)) {
        // YYYY is the four-character year of the report end date, cached with super.put;
        // setReportEndDate removes it so a changed date is picked up.
        Date d = this.getReportEndDate();
        if (d != null) {
          v = DateUtil.dateToString(d, "yyyy");
          super.put("YYYY", v);
          return v;
        }
      } else if ("TRADECODE".equals(key)) {
        // TRADECODE resolves through getProdCode, which itself falls back to STOCK_CODE, and the
        // result is cached under TRADECODE.
        v = this.getProdCode();
        if (v != null) {
          this.put("TRADECODE", v);
          return v;
        }
      } else if ("STARTDATE".equals(key)) {
        // STARTDATE and ENDDATE return the Date objects themselves, not formatted text, and are
        // cached after the first lookup.
        v = this.getReportStartDate();
        if (v != null) {
          this.put("STARTDATE", v);
          return v;
        }
      } else if ("ENDDATE".equals(key)) {
        v = this.getReportEndDate();
        if (v != null) {
          this.put("ENDDATE", v);
          return v;
        }
      }
    }
    return v;
  }

  public void setCompanyCode(String id) {
    super.put("COMPANY_CODE", id);
  }

  public String getCompanyCode() {
    Object v = this.get("COMPANY_CODE");
    return v == null ? "" : v.toString();
  }

  public void setProdCode(String id) {
    super.put("PROD_CODE", id);
  }

  public String getProdCode() {
    // Reads through get, so with no PROD_CODE stored this returns STOCK_CODE, or an empty string
    // when neither exists.
    Object v = this.get("PROD_CODE");
    return v == null ? "" : v.toString();
  }

  /** 数据值方案名称 */
  public String getDataScheme() {
    Object v = this.get("DATA_SCHEME");
    String s = v == null ? "DEFAULT" : v.toString();
    return s.length() == 0 ? "DEFAULT" : s;
  }

  /**
   * 设置数据值方案
   * 
   * @param scheme
   *          有效值包括：DEFAULT/空/CMP/TEST
   */
  public void setDataScheme(String scheme) {
    // Null or empty removes the entry, so getDataScheme reports DEFAULT.
    if (StringUtils.isEmpty(scheme)) {
      super.remove("DATA_SCHEME");
    } else {
      // Input is upper-cased before validation, so "cmp" is stored as CMP, while any value other
      // than DEFAULT, CMP or TEST throws IllegalArgumentException.
      String s = scheme.toUpperCase();
      if (!"DEFAULT".equals(s) && !"CMP".equals(s) && !"TEST".equals(s)) {
        throw new IllegalArgumentException("Invalidate Data Scheme Type: " + s + " expeted: DEFAULT, CMP, TEST");
      }
      super.put("DATA_SCHEME", s);
    }
  }

}
