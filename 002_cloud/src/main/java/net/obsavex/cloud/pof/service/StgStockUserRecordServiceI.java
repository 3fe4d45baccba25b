package net.obsavex.cloud.pof.service;

import java.util.Date;
import java.util.List;
import java.util.Map;

import net.obsavex.cloud.pof.model.StgStockUserRecord;
import net.obsavex.cloud.word.service.BaseServiceI;

/**
 * 投资人存储表  Service接口
 */
public interface StgStockUserRecordServiceI extends BaseServiceI<StgStockUserRecord> {

	/**
	 * 接收xml中的投资 信息 存入表中
	 * @return 
	 */
	public boolean updateXmlInvestors(StgStockUserRecord record);
	/**
	 * 获取报告时返回对应股票的投资人名单
	 * OV Comment 投资人名称
	 */
	public boolean updateXmlInvestorsV1(StgStockUserRecord record);
	/**
	 * 重新存储最新的期数到 还原函数中去
	 */
	public void restoreXmlInvestors();
	/**
	 * 报告创建中显示待调查详单信息
	 * @param stockCode
	 * @return
	 */
	public List<Map> showStgStockUserRecord(String stockCode);
	
	/**
	 * 根据报告日期、股票代码、机构代码 获取投资人名单信息
	 * @param stockCode
	 * @param date
	 * @param companyId
	 * @return
	 */
	public StgStockUserRecord getByStockCodeDate(String stockCode,Date date,String companyId);
	
	/**
	 * 根据机构代码、报告日期、股票代码 获取投资人名单信息
	 * @param companyId
	 * @param date
	 * @param stockCode
	 * @return
	 */
	public List<StgStockUserRecord> getByUserStockCodeDate(String companyId,Date date,String stockCode);
	
	/**
	 * Returns the mark date recorded for this stock and report type.
	 */
	public Date getReportMarkDate(String stockCode, String reportType);
}
