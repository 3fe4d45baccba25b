package net.obsavex.cloud.html;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.commons.beanutils.DynaBean;

public interface XdbService {

  /**
   * Returns rows of the named table, filtered by the given parameters.
   */
  public List<DynaBean> getRows(String table, XdbParams params);

  /**
   * 查询可能存在拆分表达的 Story Name/No。
   * 
   * @param key
   *          可能配置的 Story No 或 Name。
   * @param date1
   *          开始日期
   * @param date2
   *          结束日期
   * @return 可能存在的其他拆分表达的 Story。
   */
  public Collection<String> findStoryTypes(String key, Date date1, Date date2);

}
