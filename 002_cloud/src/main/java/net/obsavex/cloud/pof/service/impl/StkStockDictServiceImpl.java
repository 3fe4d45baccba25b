/*
 * Resolves stock dictionary entries, either by stock code alone, by stock code narrowed to a
 * company, or as the full list for one company sorted by stock name.
 */
package net.obsavex.cloud.pof.service.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obsavex.cloud.pof.service.StkStockDictServiceI;
import net.obsavex.cloud.word.dao.base.BaseDaoI;
import net.obsavex.cloud.word.model.xdb.StkStockDict;
import net.obsavex.cloud.word.service.impl.BaseServiceImpl;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("stockDictService")
public class StkStockDictServiceImpl extends BaseServiceImpl<StkStockDict> implements StkStockDictServiceI {   
	
	@Autowired
	private BaseDaoI<StkStockDict> baseDao;

	@Override
	public StkStockDict getStkStockDictByStockCode(String stockCode) {
		// Any row with this code may be returned, whatever company it belongs to.
		String hql = "from StkStockDict where stockCode=:stockCode";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("stockCode", stockCode);
        return baseDao.getByHql(hql, params);
	}

	/*
	 * 基金代码+基金管理人  锁定基金
	 */
	@Override
	public StkStockDict getStkStockDictByStockCode(String stockCode,
			String compId) {
		String hql = "from StkStockDict where stockCode=:stockCode";
        Map<String, Object> params = new HashMap<String, Object>();        
        params.put("stockCode", stockCode);
        
        // All rows sharing the stock code are loaded, because one code may have an entry per
        // company plus entries with no company.
        List<StkStockDict> stocks = baseDao.find(hql, params);
        if(stocks.size() == 0)
        	return null;
        
        // Example with rows whose companies are [A, empty, B]: compId B returns the third row,
        // compId C falls back to the second row, and an empty compId also returns the second row.
        if(!StringUtils.isEmpty(compId))
        {
        	for(int i=0, size= stocks.size(); i<size; ++i)
        	  if(StringUtils.equals(compId, stocks.get(i).getCompanyId()))
        		  return stocks.get(i);
        	
        	// 如果没有精确定位到,改为取第一条空的
        	for(int i=0, size= stocks.size(); i<size; ++i)
        	  if(StringUtils.isEmpty(stocks.get(i).getCompanyId()))
        		  return stocks.get(i);
        	
        	// Reached only when a company was given and no row matches it or lacks a company, so
        	// null is returned even though rows for other companies exist.
        	return null;  // 不能使用其他公司的
        }
        
    	// 如果没有精确定位到,改为取第一条空的
    	for(int i=0, size= stocks.size(); i<size; ++i)
    	  if(StringUtils.isEmpty(stocks.get(i).getCompanyId()))
    		  return stocks.get(i);
    	
    	// With no company given, a row that belongs to any company is never returned, only a row
    	// without a company.
    	return null; 
	}

	
	@Override
	public List<StkStockDict> findbyCompanyId(String companyCode) {
		// companyCode is bound to the compId parameter, and results come back sorted by stock
		// name.
		StringBuffer hql = new StringBuffer(
				"from StkStockDict where companyId = :compId order by stockName");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("compId", companyCode);
		return find(hql.toString(), params);
	}

}
