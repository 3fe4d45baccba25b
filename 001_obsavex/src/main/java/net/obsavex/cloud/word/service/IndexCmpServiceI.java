/*
 * Service for stock index data that checks an index comparison query and records the valid indexes
 * and stocks in the result.
 */
package net.obsavex.cloud.word.service;

import net.obsavex.cloud.word.model.xdb.StkIndexData;

public interface IndexCmpServiceI extends BaseServiceI<StkIndexData> {
	/**
	 * 分析指数数据查询请求。如果 有非法指数或股票，返回false。合法指数及股票列表记录
	 * 
	 * @param result
	 * @return
	 */
	public boolean analyzeQuery(IndexCmpResult result);
}
