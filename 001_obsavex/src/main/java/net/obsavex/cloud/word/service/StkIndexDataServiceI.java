/*
 * Declares reads of StkIndexData that return untyped Map rows, either grouped under string keys
 * for one ids string and data type, or filtered by block, time and a list of index codes.
 */
package net.obsavex.cloud.word.service;

import java.util.List;
import java.util.Map;

import net.obsavex.cloud.word.model.xdb.StkIndexData;

public interface StkIndexDataServiceI extends BaseServiceI<StkIndexData> {
  Map<String, List<Map>> getIndexContent(String ids, String dataType);
  List<Map> getBlockIndex(String blockId,String dimTime, List<String> indexCodes);
}
