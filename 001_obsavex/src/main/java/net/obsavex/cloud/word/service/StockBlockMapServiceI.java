/*
 * Declares two operations: reading the stock ids for a block, and saving one block and stock pair.
 */
package net.obsavex.cloud.word.service;

import java.util.List;

public interface StockBlockMapServiceI {
  List<String> getStockIds(String xc, String blockId);

  void saveblock(String blockId, String stockId);
}
