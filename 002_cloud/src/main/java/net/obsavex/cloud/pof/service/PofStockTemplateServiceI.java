package net.obsavex.cloud.pof.service;

import net.obsavex.cloud.pof.model.PofStockTemplate;
import net.obsavex.cloud.word.service.BaseServiceI;

/**
 * 待调查单是否包含 模板Service接口
 */
public interface PofStockTemplateServiceI extends BaseServiceI<PofStockTemplate>{
	
	/**
	 * 通过证券代码、 报告类型，确定当前证券是否含有各类模板
	 * @param stockCode 证券代码
	 * @param reportType 报告类型
	 * @return
	 */
	public boolean canCreateReport(String stockCode,String reportType);
	
	/**
	 * 通过   type 
	 * @param overType 类型
	 * @return
	 */
	public boolean ShowTemplate(String overType);
	
	/**
	 * 通过股票代码 返回 行业信息
	 * @param stockCode 股票代码
	 * @return 
	 */
	public String getIndustry(String stockCode);
	
	
	
}
