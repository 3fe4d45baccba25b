/*
 * Maintains stk_stock_dict: per-stock user-name lists, lookups by stock id, code and company, and
 * a refresh of codes and names from a remote JSON listing. saveUserName takes current names and
 * known ids from getUserNameMap, then inserts or updates one row per changed stock with native
 * SQL. Lookups run HQL on StkStockDict through stockDictDao or the inherited find.
 * updateStockDictFromCbmn fetches company records over HTTP and creates or renames entries found
 * through getByCode.
 */
package net.obsavex.cloud.word.service.impl;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.obsavex.cloud.word.config.SystemConfig;
import net.obsavex.cloud.word.dao.base.BaseDaoI;
import net.obsavex.cloud.word.model.xdb.StkBlockDict;
import net.obsavex.cloud.word.model.xdb.StkStockDict;
import net.obsavex.cloud.word.service.StockDictServiceI;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.xbrl.word.utils.SendRequest;

@Service("stockDictServiceImpl")
public class StockDictServiceImpl extends BaseServiceImpl<StkStockDict> implements StockDictServiceI {

	@Autowired
	private BaseDaoI<StkBlockDict> blockDictDao;

	@Autowired
	private BaseDaoI<StkStockDict> stockDictDao;
	
	/**
	 * 保存股票人员名单信息
	 */
	@Override
	public void saveUserName(List<Map<String, Object>> stockList) {
		Map<String, Object> userNameMap = getUserNameMap();
		// The id list is read once before the loop, so insert versus update is decided against the
		// table as it stood at the start.
		List<String> existStockIds = (List<String>) userNameMap.get("stockIds");
		
		String sql;
		for (Map<String, Object> stockInfo : stockList) {
			String stockId = (String) stockInfo.get("stock_id");
			String userName = (stockInfo.get("userName") != null) ? stockInfo.get("userName").toString() : "";
			//如果名单人员没有变更则不进行任何操作
			if (userName.equals(userNameMap.get(stockId))) {
				continue;
			}
			 // Splits on either ',' or '|', dropping empty pieces, and rejoins with '|': "a,b||c"
			 // becomes "a|b|c", and an empty name stays empty.
			 String[] array = StringUtils.split(userName, ",|");
			 userName = StringUtils.join(array, "|");
			 // stockInfo itself is the parameter map, so it must carry stock_id and now the
			 // normalized userName.
			 stockInfo.put("userName", userName);
			 
			if (existStockIds.contains(stockInfo.get("stock_id"))) {
				sql = "update stk_stock_dict set user_name = :userName  where stock_id = :stock_id";
			} else {
				// A new row uses the stock id as its stock code too.
				sql = "insert into stk_stock_dict (stock_id , user_name,stock_code) values (:stock_id , :userName, :stock_id)";
			}
			stockDictDao.executeSql(sql, stockInfo);
		}
	}
	
	@Override
	public Map<String, Object> getUserNameMap() {
		// One map holds both stock_id-to-user-name entries, with null names stored as "", and the
		// extra key stockIds listing every id.
		Map<String, Object> userNameMap = new HashMap<String, Object>();
		String sql = "select stock_id , user_name from stk_stock_dict";
		List<Map> stockInfoList = stockDictDao.findBySql2(sql, null, null, 1);
		List<String> stockIds = new ArrayList<String>();
		for (Map stockInfo : stockInfoList) {
			userNameMap.put(stockInfo.get("stock_id").toString(), (stockInfo.get("user_name") != null) ? stockInfo.get("user_name").toString() : "");
			stockIds.add(stockInfo.get("stock_id").toString());
		}
		userNameMap.put("stockIds", stockIds);
		return userNameMap;
	}

	@Override
	public List<StkStockDict> getStocks(List<String> stockIds) {
		List<StkStockDict> list = null;
		// A null or empty id list returns null, not an empty list.
		if (stockIds!=null && stockIds.size() > 0) {
			String hql = " from StkStockDict where stockId in (:stockIds)";
			Map<String, Object> parms = new HashMap<String, Object>();
			parms.put("stockIds", stockIds);
			list = stockDictDao.find(hql, parms);
		}
		return list;
	}

	
	/* (non-Javadoc)
	 * @see net.obsavex.cloud.word.service.StockDictServiceI#getByCode(java.lang.String)
	 */
	@Override
	public StkStockDict getByCode(String stockCode) {
		StkStockDict stock = null;
		if (StringUtils.isNotEmpty(stockCode)) {
			String hql = " from StkStockDict where stockCode=:stockCode";
			Map<String, Object> parms = new HashMap<String, Object>();
			parms.put("stockCode", stockCode);
			List<StkStockDict> list = stockDictDao.find(hql, parms);
			// Only the first of several rows with this code is returned; an empty code or no match
			// gives null.
			if (list != null && list.size() > 0) {
				stock = list.get(0);
			}
		}
		return stock;
	}

	@Override
	public String updateStockDictFromCbmn() throws Exception {
		// The base address comes from the cbmn.web.url setting, and the query string selects the
		// INFO_COMPANY_INFO listing.
		SystemConfig conf=SystemConfig.getInstance();
		String cbmnWebUrl=conf.getString("cbmn.web.url");
		String url = cbmnWebUrl+"/action?XBRLAuditAction=22&sqlId=INFO_COMPANY_INFO";
		String rtValue=SendRequest.sendGet(url);
		List<Object> list=JSON.parseArray(rtValue);
		Iterator<Object> it = list.iterator();
		while(it.hasNext()) {
			Object obj=it.next();
			// Each array element is turned back into text and parsed again to get a map holding
			// COMPANY_CODE and COMPANY_ABBR.
			Map<String,Object> infoMap=(Map<String,Object>)JSON.parse(obj.toString());
			String code=(String)infoMap.get("COMPANY_CODE");
			String abbr=(String)infoMap.get("COMPANY_ABBR");
			StkStockDict stockDict=this.getByCode(code);
			// An unknown code creates an entry whose company id, stock code and stock id are all
			// that code.
			if(stockDict==null) {
				StkStockDict stockDictNew=new StkStockDict();
				stockDictNew.setCompanyId(code);
				stockDictNew.setStockCode(code);
				stockDictNew.setStockName(abbr);
				stockDictNew.setStockId(code);
				stockDictDao.saveOrUpdate(stockDictNew);
			} else {
				// An existing entry is saved only when the new abbreviation is non-empty and
				// differs, so unchanged records cause no write.
				if(StringUtils.isNotEmpty(abbr)&&!abbr.equals(stockDict.getStockName())) {
					stockDict.setStockName(abbr);
					stockDictDao.saveOrUpdate(stockDict);
				}
			}
		}
		
		// The result is always null; failures surface only as exceptions.
		return null;
	}

	@Override
	public List<StkStockDict> findbyCompanyId(String compId) {
		StringBuffer hql = new StringBuffer("from StkStockDict where companyId = :compId order by stockName");
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("compId", compId);
		return this.find(hql.toString(), map);
	}

	@Override
	public StkStockDict findbyCode(String stockCode,String compId) {
		StringBuffer hql = new StringBuffer("from StkStockDict where stockCode = :stockCode and companyId = :compId");
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("stockCode", stockCode);
		map.put("compId", compId);
		List<StkStockDict> stks = this.find(hql.toString(), map);
		// Returns the first match for the code and company pair, or null when there is none.
		if(stks.size() > 0) {
			return stks.get(0);
		}else {
			return null;
		}
	}

	@Override
	public StkStockDict getStkStockDictByStockCode(String stockCode, String compId) {
		// All rows with the code are fetched and chosen in memory: an exact company-id match wins,
		// then a row with an empty company id, else null. With rows for company A and for no
		// company under one code, compId A gives the first, while B or an empty compId gives the
		// second.
		String hql="from StkStockDict where stockCode=:stockCode";
		Map<String,Object> parms=new HashMap<String,Object>();
		parms.put("stockCode", stockCode);
		List<StkStockDict> stkStockDictList=stockDictDao.find(hql,parms);
		if(stkStockDictList.size()==0) {
			return null;
		}else {
			if(!StringUtils.isEmpty(compId)) {
				for(int i = 0, n = stkStockDictList.size(); i < n; i ++) {
					if(StringUtils.equals(compId, stkStockDictList.get(i).getCompanyId())) {
						return stkStockDictList.get(i);
					}
				}
				for(int i = 0, n = stkStockDictList.size(); i < n; i ++) {
					if(StringUtils.isEmpty(stkStockDictList.get(i).getCompanyId())) {
						return stkStockDictList.get(i);
					}
				}
				return null;
			}else {
				for(int i = 0, n = stkStockDictList.size(); i < n; i ++) {
					if(StringUtils.isEmpty(stkStockDictList.get(i).getCompanyId())) {
						return stkStockDictList.get(i);
					}
				}
				return null;
			}
		}
	}

	@Override
	public Map<String, StkStockDict> getAll() {
		// Keyed by stock id; if two rows share an id, the later one in the list wins.
		Map<String, StkStockDict> results = new HashMap<String, StkStockDict>();
		String hql="from StkStockDict";
		List<StkStockDict> stockList=stockDictDao.find(hql);
		for (StkStockDict stockDict : stockList) {
			results.put(stockDict.getStockId(), stockDict);
		}
		return results;
	}

}
