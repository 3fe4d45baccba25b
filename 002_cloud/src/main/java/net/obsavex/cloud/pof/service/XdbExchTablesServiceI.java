package net.obsavex.cloud.pof.service;

import java.util.Date;

import net.obsavex.cloud.pof.model.XdbExchTables;
import net.obsavex.cloud.word.service.BaseServiceI;

/**
 * redis中同步的xdb 基础信息表 更新信息表  Service接口
 */
public interface XdbExchTablesServiceI extends BaseServiceI<XdbExchTables> {

	/**
	 * 查询最近一天更新的  基础信息表
	 * @param name
	 * @return
	 */
	public XdbExchTables findByName(String name);
	
	/**
	 * 查询配置表中的更新时间，判断 是否需要进行更新 操作
	 * @param dictName
	 * @return
	 */
	public boolean needUpdate(String dictName);
	
	/**
	 * 添加或者修改xdb数据文件更新时间
	 * @param dictName
	 * @param resultDate
	 */
	public void saveOrUpdateDict(String dictName,Date resultDate);

}
