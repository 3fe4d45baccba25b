package net.obsavex.cloud.pof.service;

import java.util.Date;

import net.obsavex.cloud.pof.model.StgStockUser;
import net.obsavex.cloud.word.service.BaseServiceI;

/**
 * 投资人名单信息表 Service接口
 */
public interface StgStockUserServiceI extends BaseServiceI<StgStockUser>{

	/**
	 * 获取投资人名单信息
	 * @param stockCode
	 * @param fundCode
	 * @param userCode
	 * @param companyId
	 * @param markDate2
	 * @return
	 */
	public StgStockUser getByStgStockUser(String stockCode, String fundCode, String userCode, String companyId, Date markDate2);


	

}
