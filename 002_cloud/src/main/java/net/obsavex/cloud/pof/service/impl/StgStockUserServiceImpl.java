/*
 * Looks up a single stock-user row through the inherited HQL helper.
 */
package net.obsavex.cloud.pof.service.impl;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.obsavex.cloud.pof.model.StgStockUser;
import net.obsavex.cloud.pof.service.StgStockUserServiceI;
import net.obsavex.cloud.word.service.impl.BaseServiceImpl;

import org.springframework.stereotype.Service;

@Service
public class StgStockUserServiceImpl extends  BaseServiceImpl<StgStockUser> implements StgStockUserServiceI {
	@Override
	public StgStockUser getByStgStockUser(String cType, String cId, String companyId, String pofcode,Date rtDate) {
		// pofcode is matched against stockCode and rtDate against reportDate. Certificate type and
		// id plus companyId must also match exactly.
		String hql="from StgStockUser where certificateId=:certificateId and certificateType =:certificateType and companyId=:companyId  and stockCode=:stockCode and reportDate=:reportDate";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("certificateType",cType);
        params.put("certificateId", cId);
        params.put("companyId", companyId);
        params.put("stockCode", pofcode);
        params.put("reportDate", rtDate);
        return getByHql(hql,params);
	}

}
