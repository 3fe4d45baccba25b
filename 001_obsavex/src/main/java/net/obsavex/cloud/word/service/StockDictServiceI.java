/*
 * Declares access to StkStockDict stock dictionary entries. It covers a map of all entries,
 * lookups by stock ids, company ids, code or code plus a source flag, a user name map and its
 * save, and a refresh that may throw any Exception.
 */
package net.obsavex.cloud.word.service;

import java.util.List;
import java.util.Map;

import net.obsavex.cloud.word.model.xdb.StkStockDict;

public interface StockDictServiceI extends BaseServiceI<StkStockDict> {
  Map<String, StkStockDict>  getAll();

  void saveUserName(List<Map<String, Object>> userNames);

  Map<String, Object> getUserNameMap();

  List<StkStockDict> getStocks(List<String> stockIds);

  List<StkStockDict> findbyCompanyId(String ids);

  StkStockDict getByCode(String code);


  StkStockDict findbyCode(String code, String isSelfSource);


  /**
   * Declared to throw Exception, so callers must handle any failure of the refresh.
   */
  String updateStockDictFromCbmn() throws Exception;

  StkStockDict getStkStockDictByStockCode(String gsid, String gpdm);
}
