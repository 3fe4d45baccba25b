package net.obsavex.cloud.pof.service;

import java.util.Date;
import java.util.List;

import net.obsavex.cloud.pof.model.PofInvestInfo;
import net.obsavex.cloud.word.service.BaseServiceI;

/**
 * 
 * 二级投资人CSV Service接口
 */
public interface PofInvestInfoServiceI extends BaseServiceI<PofInvestInfo>{
	/**
	 * 获取投资人名单二级信息
	 * @param stockCode
	 * @param fundCode
	 * @param userCode
	 * @param companyId
	 * @param markDate
	 * @return
	 */
	public PofInvestInfo getByPofInvestInfo(String stockCode, String fundCode, String userCode, String companyId, Date markDate);
	
	/**
	 * 根据证件类型和证件号码获取投资人CSV名单信息
	 * @param certificateType
	 * @param certificateNo
	 * @return
	 */
	public PofInvestInfo getByCertificate(String certificateType, String certificateNo);
	

	/**
	 * 根据机构代码查询投资人名单CSV信息
	 * @param companyId
	 * @return
	 */
	public PofInvestInfo getBycompanyId(String companyId);
	/**
	 * 
	 *  获取二级名单的不重复限制数据
	 * @param stockCode
	 * @param markDate
	 * @return
	 */
	public List<PofInvestInfo> getPofInvestInfo(String stockCode, Date markDate);

}
