/*
 * Adds four string properties describing the investor's fund to everything StgStockUser carries.
 * Each property is only stored and returned by its getter and setter, with no checks, and stays
 * null until it is set.
 */
package net.obsavex.cloud.pof.model;

/**
 * A staged investor with the dictionary data of its fund, for display (not persisted).
 */
public class StgStockUserOV extends StgStockUser {

	private static final long serialVersionUID = 1L;

	private String stockId;
	private String stockName;
	private String stockPinyin;
	private String stockType;

	public String getStockId() {
		return stockId;
	}

	public void setStockId(String stockId) {
		this.stockId = stockId;
	}

	public String getStockName() {
		return stockName;
	}

	public void setStockName(String stockName) {
		this.stockName = stockName;
	}

	public String getStockPinyin() {
		return stockPinyin;
	}

	public void setStockPinyin(String stockPinyin) {
		this.stockPinyin = stockPinyin;
	}

	public String getStockType() {
		return stockType;
	}

	public void setStockType(String stockType) {
		this.stockType = stockType;
	}
}
