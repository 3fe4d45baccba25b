/*
 * Queries and checks CrDataDict rows through the HQL helpers inherited from BaseServiceImpl. It
 * covers lookup by dictionary code or by property filters, paged search, the children of a node,
 * duplicate checks for dictionary codes and enum codes, and random code generation.
 */
package net.obsavex.cloud.word.service.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.obsavex.cloud.word.model.report.CrDataDict;
import net.obsavex.cloud.word.service.DataDictServiceI;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

/**
 * 公共字典项
 */
@Service("DataDictServiceImpl")
public class DataDictServiceImpl extends BaseServiceImpl<CrDataDict> implements DataDictServiceI {
	/**
	 * Each map key serves both as the entity property name and as the named parameter. Example:
	 * {enumType:"A", parentCode:null} builds "from CrDataDict where 1=1  and enumType =:enumType"
	 * and removes parentCode from the caller's own map, so the remaining entries match the query's
	 * parameters.
	 */
	@Override
	public CrDataDict getDataDictByParams(Map<String, Object> params) {
		StringBuilder hql = new StringBuilder("from CrDataDict where 1=1 ");
		// 遍历键的副本，以便在循环中移除值为 null 的参数
		for (String key : new ArrayList<String>(params.keySet())) {
			if (params.get(key) != null) {
				hql.append(" and ").append(key).append(" =:").append(key);
			} else {
				params.remove(key);
			}
		}
		return getByHql(hql.toString(), params);
	}

	@Override
	public CrDataDict getDataDictByDictCode(String dictCode) {
		StringBuilder hql = new StringBuilder("from CrDataDict where dictCode = :dictCode");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("dictCode", dictCode);
		return getByHql(hql.toString(), params);
	}

	@Override
	public Map findDataDictPage(Map<String, Object> params, int pageNo, int rows) {
		StringBuilder condition = new StringBuilder();

		// Keys are tested with containsKey, so a key present with a null value still adds its
		// condition. Each condition ends in "and ", which the four-character delete below strips
		// from the last one; with no keys, " 1=1 " matches all rows.
		if (params.containsKey("parent_code")) {
			condition.append(" parentCode = :parent_code and ");
		}
		if (params.containsKey("type")) {
			condition.append(" enumType = :type and ");
		}
		if (params.containsKey("level")) {
			condition.append(" enumLevel = :level and ");
		}
		if (params.containsKey("name")) {
			// The name value is used in like exactly as given, so any wildcards have to come from
			// the caller.
			condition.append(" enumName like :name and ");
		}
		if (params.containsKey("id")) {
			condition.append(" id = :id and ");
		}

		int len = condition.length();
		if (len > 0) {
			condition.delete(len - 4, len);
		} else {
			condition.append(" 1=1 ");
		}
		String hqlWhere = " from CrDataDict where ".concat(condition.toString());
		String countHql = "select count(*) " + hqlWhere;
		Long count = super.count(countHql, params);
		List datas = super.find(hqlWhere.concat(" order by enumName, enumCode "), params, pageNo, rows);
		// The result holds the total under "count" and the requested page under "datas".
		Map map = new HashMap();
		map.put("count", count);
		map.put("datas", datas);
		return map;
	}

	@Override
	public List<CrDataDict> findChildren(CrDataDict parent) {

		// Children are rows whose parentCode equals the parent's dictCode and that share its
		// enumType, ordered by enumCode; a null parent returns an empty list without a query.
		if (parent == null) {
			return new ArrayList<CrDataDict>();
		}

		Map params = new HashMap();
		params.put("parentCode", parent.getDictCode());
		params.put("type", parent.getEnumType());

		List<CrDataDict> children = super.find("from CrDataDict where parentCode = :parentCode and enumType = :type order by enumCode", params);
		return children;
	}

	@Override
	public String getDictCode() {
		// A random UUID with its dashes removed, giving 32 hexadecimal characters.
		return UUID.randomUUID().toString().replaceAll("-", "");
	}

	@Override
	public boolean existDictCode(String code, String id) {
		Map params = new HashMap();

		StringBuilder hql = new StringBuilder(" select count(*) from CrDataDict where dictCode = :code ");
		params.put("code", code);

		// 排除待比较对象
		if (StringUtils.isNotEmpty(id)) {
			// Here and in existEnumValue, passing an edited record's own id keeps that record from
			// counting as its own duplicate.
			hql.append(" and id <> :id ");
			params.put("id", id);
		}

		Long count = super.count(hql.toString(), params);

		if (count != null && 0l < count) {
			return true;
		}
		return false;
	}

	@Override
	public boolean existEnumValue(String code, String value, String id) {
		Map params = new HashMap();

		StringBuilder hql = new StringBuilder(" select count(*) from CrDataDict where parentCode = :parentCode and enumCode = :enumCode ");
		params.put("parentCode", code);
		params.put("enumCode", value);

		// 排除待比较对象
		if (StringUtils.isNotEmpty(id)) {
			hql.append(" and id <> :id ");
			params.put("id", id);
		}

		Long count = super.count(hql.toString(), params);

		if (count != null && 0l < count) {
			return true;
		}
		return false;
	}

}
