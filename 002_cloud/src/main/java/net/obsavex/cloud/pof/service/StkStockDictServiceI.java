/*
 * Declares lookups of stock dictionary entries by security code on top of the shared base service;
 * the single-argument lookup is marked deprecated.
 */
package net.obsavex.cloud.pof.service;

import java.util.List;

import net.obsavex.cloud.word.model.xdb.StkStockDict;
import net.obsavex.cloud.word.service.BaseServiceI;

/**
 * 股票基本信息 Service接口
 */
public interface StkStockDictServiceI extends
		BaseServiceI<StkStockDict> {
	/**
	 * 通过股票代码获取股票信息
	 * @param stockCode 证券代码
	 * @return
	 */
	@Deprecated
	public StkStockDict getStkStockDictByStockCode(String stockCode);
	
	/**
	 * Non-deprecated lookup variant; callers pass industryIdx together with the security code.
	 */
	public StkStockDict getStkStockDictByStockCode(String stockCode,String industryIdx);
	/**
	 * 通过证券代码获取证券列表信息
	 * @param stockCode
	 * @return
	 */
	public List<StkStockDict> findbyCompanyId(String stockCode);
}
