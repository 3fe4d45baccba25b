/*
 * Builds a table of financial items once, in the static initializer, from the word-fina.xml
 * resource next to this class, and answers whether a label is a known item or one of a fixed set
 * of special section titles. Each /word/fina/item element becomes a FinaItem stored under its
 * label, and each of its aliases is stored under the same array. A missing resource leaves the map
 * empty, and a failure while parsing is only printed, keeping whatever was loaded so far.
 */
package net.obsavex.cloud.word.parser;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;

import system.qizx.api.ItemSequence;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.xmlmind.util.ArrayUtil;

/**
 * 财务项目集合.
 */
public class FinaItems {

  // 指标->财务项目（数组）
  private static final Map<String, FinaItem[]> finaItemsByLabel;

  /**
   * Section titles that isFinaItem accepts even without a table entry.
   */
  static Set<String> specialItemNames;

  static {
    // 创建指标->财务项目（数组）集合实例
    Map<String, FinaItem[]> labelMap = new ConcurrentHashMap<String, FinaItem[]>();
    try {
      try {
        InputStream is = FinaItems.class.getResourceAsStream("word-fina.xml");
        if (is != null) {
          try {
            XdmDocument document = new XdmDocument();
            document.load(is);

            // 解析所有包含标签项
            ItemSequence nodes = document.selectItems("/word/fina/item");
            while (nodes.moveToNextItem()) {
              XdmElement e = (XdmElement) nodes.getNode();
              String label = e.getAttributeValue("label");

              FinaItem v = new FinaItem();
              v.setLabel(label);

              FinaItem[] items = labelMap.get(label);
              // 指标相同时,可累加
              if (items == null) {
                // A repeated label appends the new item and stores the returned array back under
                // the label.
                items = new FinaItem[] { v };
                labelMap.put(label, items);
              } else {
                items = (FinaItem[]) ArrayUtil.append(items, v);
                labelMap.put(label, items);
              }

              // 别名以固定分隔符 | 分割
              String alias = e.getAttributeValue("alias");
              if (StringUtils.isEmpty(alias))
                continue;
              // Aliases split on '|' point at the label's array as held at this point and
              // overwrite any earlier key with the same text.
              v.setAlias(StringUtils.split(alias, '|'));
              // 加入别名
              for (String n : v.getAlias()) {
                labelMap.put(n, items);

              }
            }
            is.close();

          } catch (Exception e) {
            e.printStackTrace();
          }
        }

      } catch (Throwable e) {
        e.printStackTrace();
      }
    } finally {
      // Assigned in finally so the final field is set even when loading throws.
      finaItemsByLabel = labelMap;
    }

    specialItemNames = new HashSet<String>(Arrays.asList(new String[] {
        "资产状况分析", "负债结构分析", "现金流量分析", "偿债能力分析", "盈利能力分析",
        "未来业务目标和盈利能力的可持续性分析"
    }));

  }

  /**
   * 是否为财务（指标或特别章节）.
   * 
   * @param label
   * @return
   */
  public static boolean isFinaItem(String label) {
    // The null check matters because ConcurrentHashMap.containsKey rejects null; the HashSet
    // accepts null and simply returns false.
    if ((label != null && FinaItems.finaItemsByLabel.containsKey(label))
        || specialItemNames.contains(label)) {
      return true;
    }

    return false;
  }

  /**
   * 获取所有财务项目.
   * 
   * @return
   */
  public static Map<String, FinaItem[]> getFinaItems() {
    // Returns the shared map itself, with alias keys alongside the labels.
    return FinaItems.finaItemsByLabel;
  }

}
