package net.obsavex.cloud.pof.service;

import java.sql.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.obsavex.cloud.pof.model.StgStockUserOV;
import net.obsavex.cloud.pof.model.StgStockUserRecord;
import net.obsavex.cloud.word.model.xdb.StkStockDict;

/**
 * 
 * 投资人Xml文件生成
 */
public interface PofInvestorsXmlServiceI {
	/**
	 * 根据股票代码获取投资人XMl
	 * @param stockCode
	 */
	public void saveInvestXml(String stockCode);
	

	
	/**
	 * 装入到投资人名单中
	 * @param stockCode
	 * @return
	 */
	public List<Map> showPofStock(String stockCode);
	
	/**
	 * 根据股票代码显示新增投资人
	 * @param stockCode
	 * @return
	 */
	public List<StgStockUserOV> showRedisPofStock(HttpServletRequest request, HttpServletResponse response,String stockCode);

	
	 
	/**
	 * 对投资人名单存储更新
	 */
	public void savePofInvestors();
	
	/**
	 * 初始化生成新的投资人名单
	 * @param itemDate
	 * @param stockCode
	 */
	public void initPofInsert(java.sql.Date itemDate,String stockCode);
	/**
	 * 通过股票代码显示新增投资人 存储 redis 中
	 * @param stockCode
	 */
	public Boolean saveRedisInvestXml(String stockCode,String reportType,String reportMarkDate);
	
	/**
	 * 获取股票名称
	 * @param stockCode
	 * @return
	 */
	public List<StkStockDict>  getStockDict(String stockCode);
	/**
	 * 存储上期名单到数据库
	 * @param stockCode
	 */
	public Boolean saveInvestShangQi(String stockCode,String reportType,String reportMarkDate,String reportTypeId,StgStockUserRecord record);
	
	/**
	 * 存储投资人信息到数据库中
	 * @param stockCode
	 */
	public Boolean saveInvestInfo(String stockCode,String reportType,String reportMarkDate,String platCode,StgStockUserRecord record);

	/**
	 * 删除 redis 中 投资人名单数据
	 */
	public void deleteRedisPofStock();
	

	/**
	 * 按照股票代码 获取当前的 投资人名单总数
	 * @param stockCode
	 * @return
	 */
	public String showSumPofStock(String stockCode,String date);
	
	/**
	 * Companion to showSumPofStock taking the same stock code and date; returns its total as a
	 * String, not a number.
	 */
	public String showSumNamePofStock(String stockCode,String date);
	
	/**
	 * 通过投资人证件生成投资人基本信息
	 * @param record
	 * @return
	 */
	public boolean saveEnqueRecord(StgStockUserRecord record );
}
