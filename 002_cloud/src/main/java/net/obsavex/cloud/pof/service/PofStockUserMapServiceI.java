package net.obsavex.cloud.pof.service;

import net.obsavex.cloud.pof.model.PofStockUserMap;
import net.obsavex.cloud.word.service.BaseServiceI;

/**
 * 投资人名单基本信息表 Service接口
 */
public interface PofStockUserMapServiceI extends BaseServiceI<PofStockUserMap>{


	/**
	 * 获取投资人名单二级信息
	 * @param stockCode
	 * @param fundCode
	 * @param companyId
	 * @return
	 */
	public PofStockUserMap getByPofStockUserMap(String stockCode, String fundCode, String companyId);
	
	/**
	 * 根据证件类型和证件号码获取投资人名单信息
	 * @param certificateType
	 * @param certificateNo
	 * @return
	 */
	public PofStockUserMap getByCertificate(String certificateType, String certificateNo);
	
	
	/**
	 * 根据机构代码查询投资人名单信息
	 * @param companyId
	 * @return
	 */
	public PofStockUserMap getBycompanyId(String companyId);
	
	
	

}
