package net.obsavex.cloud.pof.service;

import java.util.Date;

import net.obsavex.cloud.pof.model.StgStockUserMap;
import net.obsavex.cloud.word.service.BaseServiceI;

/**
 * 投资人名单基本信息表 Service接口
 */
public interface StgStockUserMapServiceI extends BaseServiceI<StgStockUserMap>{


	/**
	 * 获取投资人名单二级信息
	 * @param stockCode
	 * @param fundCode
	 * @param userCode
	 * @param companyId
	 * @param markDate
	 * @return
	 */
	public StgStockUserMap getByStgStockUserMap(String stockCode, String fundCode, String userCode, String companyId, Date markDate);
	
}
