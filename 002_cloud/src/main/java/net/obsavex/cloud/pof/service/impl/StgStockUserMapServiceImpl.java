/*
 * Looks up a single stock-user mapping row through the inherited HQL helper.
 */
package net.obsavex.cloud.pof.service.impl;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.obsavex.cloud.pof.model.StgStockUserMap;
import net.obsavex.cloud.pof.service.StgStockUserMapServiceI;
import net.obsavex.cloud.word.service.impl.BaseServiceImpl;

import org.springframework.stereotype.Service;

@Service
public class StgStockUserMapServiceImpl extends  BaseServiceImpl<StgStockUserMap> implements StgStockUserMapServiceI {
	@Override
	public StgStockUserMap getByStgStockUserMap(String cType, String cId, String companyId,String pofCode,Date recordDate) {
		// All five conditions must hold: pofCode is bound to fundCode and recordDate to
		// reportDate, so the date must equal the stored reportDate exactly, not fall within a
		// range.
		String hql="from StgStockUserMap where certificateId=:certificateId and certificateType =:certificateType and companyId=:companyId and fundCode=:fundCode and reportDate =:reportDate";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("certificateType",cType);
        params.put("certificateId", cId);
        params.put("companyId", companyId);
        params.put("fundCode", pofCode);
        params.put("reportDate", recordDate);
        return getByHql(hql,params);
	}

}
