/*
 * Service over the index dictionary: lookup by code or short name, finding other codes that share
 * a registration code, refreshing pinyin initials of names, and reading the index tree.
 */
package net.obsavex.cloud.word.service;

import java.util.List;

import net.obsavex.cloud.word.model.xdb.StkIndexDict;

public interface IndexDictServiceI extends BaseServiceI<StkIndexDict> {
	/**
	 * 根据代码或简称获取唯一的指数对象。
	 * 
	 * @param code
	 * @return
	 */
	public StkIndexDict getByNameOrId(String code);

	/**
	 * 获取与注册代码相同的其它代码及其所属指数信息。
	 * 
	 * @param registeCode
	 * @return
	 */
	public List<StkIndexDict> getBesidesIndex(final String registeCode);

	/**
	 * 更新所有指数名称首字符拼音。
	 */
	public void updateIndexPinYin();

	public List<StkIndexDict> findIndexTree();
}
