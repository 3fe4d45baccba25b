/*
 * Holds one stock's id, name and code together with one block id and name, the industries already
 * selected, and the blocks offered for selection. It is a plain mutable bean with getters and
 * setters and no logic.
 */
package net.obsavex.cloud.word.service;

import java.util.List;

import net.obsavex.cloud.word.model.xdb.DefaultBlock;

public class StockBlocks {
  private String stockId;

  private String stockName;

  private String stockCode;

  private List<String> selectedIndustries;// 已选中行业

  private List<DefaultBlock> selectableBlocks;// 动态行业列表

  private String blockId;

  private String blockName;

  /**
   * Returns the stored list itself, so changes the caller makes show up in this object.
   */
  public List<String> getSelectedIndustries() {
    return selectedIndustries;
  }

  /**
   * Stores the caller's list without copying it; null is accepted and kept.
   */
  public void setSelectedIndustries(List<String> selectedIndustries) {
    this.selectedIndustries = selectedIndustries;
  }


  public String getStockName() {
    return stockName;
  }

  public void setStockName(String stockName) {
    this.stockName = stockName;
  }

  public String getStockCode() {
    return stockCode;
  }

  public void setStockCode(String stockCode) {
    this.stockCode = stockCode;
  }

  public String getStockId() {
    return stockId;
  }

  public void setStockId(String stockId) {
    this.stockId = stockId;
  }

  /**
   * Returns the stored list itself, not a copy, and it is null until setSelectableBlocks is
   * called.
   */
  public List<DefaultBlock> getSelectableBlocks() {
    return selectableBlocks;
  }

  public String getBlockId() {
    return blockId;
  }

  public void setBlockId(String blockId) {
    this.blockId = blockId;
  }

  public String getBlockName() {
    return blockName;
  }

  public void setBlockName(String blockName) {
    this.blockName = blockName;
  }

  /**
   * Keeps the caller's list reference, so later changes to that list are seen here.
   */
  public void setSelectableBlocks(List<DefaultBlock> selectableBlocks) {
    this.selectableBlocks = selectableBlocks;
  }
}
