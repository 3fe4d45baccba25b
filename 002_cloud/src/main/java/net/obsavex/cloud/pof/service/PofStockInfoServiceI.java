package net.obsavex.cloud.pof.service;

import java.util.Date;
import java.util.List;
import java.util.Map;

import net.obsavex.cloud.pof.model.PofStockInfo;
import net.obsavex.cloud.word.service.BaseServiceI;

/**
 * 待调查股票表   Service接口
 */
public interface PofStockInfoServiceI extends BaseServiceI<PofStockInfo> {

	/**
	 * 获取所有统计同时获取托管人信息
	 * @return
	 */
	public Map preAllCompanyByTrustee();
	/**
	 * 获取  字段stockCode=公司代码，stockCodeTitle=股票简称，
	 * 		companyId=操盘单位代码，trusteeUnit=托管人(托管单位名称)
	 * @return
	 */
	public Map getAllStkWithTrustee();
	/**
	 * 机构代码表初始化 托管人信息 ,跑批任务
	 */
	public void initComTrustee();
	
	/**
	 * 股票简称表初始化 托管人信息 ,跑批任务
	 */
	public void initStkWithTrustee();
	
	/**
	 * 数据存储时补齐报告状态代码跑批
	 */
	public void reportStatusCount();
	
	/**
	 * 初始化违规单位
	 */
	public void initDiscViolations();
	/**
	 * 对查询列表中报告进行跑批统计
	 */
	public void initReportCount();
	/**
	 * 使用判断股票是否可以继续执行报告
	 * @param stockCode 股票代码
	 * @param reportType  报告类型
	 * @param markDate  报告日期
	 * @return
	 */
	public boolean canCreateReport(String stockCode,String reportType,Date markDate);

	/**
	 * 通过  经理名称 或 产品名称 或股票代码 查询相关的待调查单取信息
	 * @param productName 产品名称
	 * @param managerName 管理人名称
	 * @param stockCode 股票代码
	 * @param draftStatus 状态
	 * @param pageNow 
	 * @param pageSize 
	 * @return
	 */
	public List<Map> getPofInfoByManagerOrProduct(String productName,String managerName,String stockCode,String draftStatus,Integer pageNow, Integer pageSize);
	/**
	 * 获取违规单位数
	 * @param type 统计类型
	 * @return
	 */
	public int getViolationCount(String type);
	/**
	 * 返回清仓股票
	 * @param markDate
	 * @return
	 */
	public List<String[]> getLiquidateStocks(String markDate);
	
	/**
	 * 返回报告编辑状态和报送状态
	 * @return
	 */
	public List<Map> allReportStatusInfo(String reportType,String markDate,List<String> list, String ordersIdx, String ximgFlg);
	
	/**
	 * 返回报告编辑状态和报送状态
	 * @return
	 */
	public List<Map> allReportStatusInfo(String reportType,String markDate,List<String> userCodes, String companyId, String flag, char state);
	/**
	 * 根据股票代码 获取 待调查股票信息
	 * @param stockCode 股票代码
	 * @return
	 */
	public PofStockInfo getByStockCode(String stockCode);
	/**
	 * 根据 操盘单位 获取 待调查股票表 所有详情
	 * @param trusteeWizardJson  操盘单位 数组
	 * @return
	 */
	public List<PofStockInfo> getByCompanyId(String trusteeWizardJson);
	/**
	 * 通过产品信息 获取基金名称
	 * @param itemValue
	 * @return
	 */
	public PofStockInfo getByFundCode(String itemValue, String trusteeWizardCode);
	
	/**
	 * Single-argument overload of getByFundCode, looking up by item value alone without a trustee
	 * wizard code.
	 */
	public PofStockInfo getByFundCode(String itemValue);
	
	/**
	 * 返回 所有的  待调查股票表  key 是 StockCode
	 * @return
	 */
	public Map<String, PofStockInfo> getAll();
	
	/**
	 * 根据股票代码，操盘单位查
	 * 
	 * @param stockCode
	 * @param companyId
	 * @return
	 */
	public PofStockInfo getByStockCode(String stockCode, String companyId);
	
	/**
	 * 根据操盘单位，股票类型查
	 * 
	 * @param companyId 操盘单位
	 * @param stockType 证券类型
	 * @return 
	 */
	public List<PofStockInfo> getByStockType(String companyId ,String stockType);
	
	/**
	 * 设置违规提醒数
	 * @param violationsInform
	 */
	public void   setViolationsInform(int violationsInform);
	
	/**
	 * 获取违规提醒数
	 * @return
	 */
	public int     getViolationsInform();
	
	
}
