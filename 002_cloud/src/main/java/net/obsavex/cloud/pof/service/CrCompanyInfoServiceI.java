package net.obsavex.cloud.pof.service;

import java.util.Map;

import net.obsavex.cloud.word.model.report.CrCompanyInfo;
import net.obsavex.cloud.word.service.BaseServiceI;

/**
 * 操盘单位信息 Service接口
 */
public interface CrCompanyInfoServiceI extends BaseServiceI<CrCompanyInfo>{
	/**
	 * 以小写id为key返回所有操盘单位信息
	 * 
	 * @return map 对象
	 */
	public Map<String,CrCompanyInfo> getAll();
	/**
	 * 
	 * @param upperCase true:表示key转化为大写；false:表示key转化为小写；null:不变
	 * @return
	 */
	public Map<String,CrCompanyInfo> getAll(Boolean upperCase);
}
