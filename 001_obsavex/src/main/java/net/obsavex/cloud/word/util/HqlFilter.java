package net.obsavex.cloud.word.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Where and order clauses for an HQL query whose root alias is "t", with named parameters.
 * Conditions are added with addFilter, the order with setSort.
 */
public class HqlFilter {

	private final List<String> conditions = new ArrayList<String>();

	private final Map<String, Object> params = new HashMap<String, Object>();

	private String sort;

	private String order;

	/**
	 * Adds "property operator :param" (e.g. addFilter("t.token", "=", "admin"), or "like" with a
	 * value holding the wildcards). Property and operator are query text and must come from code,
	 * never from user input; the value is always bound as a parameter.
	 */
	public void addFilter(String property, String operator, Object value) {
		// Names follow the count: param0, param1, and so on. Each call adds exactly one entry, so
		// names never repeat.
		String name = "param" + params.size();
		conditions.add(property + " " + operator + " :" + name);
		params.put(name, value);
	}

	/**
	 * Orders by the property, "asc" or "desc" (anything else is ascending).
	 */
	public void setSort(String property, String order) {
		this.sort = property;
		// Only "asc" or "desc" reaches the query text, whatever order was passed.
		this.order = "desc".equalsIgnoreCase(order) ? "desc" : "asc";
	}

	/**
	 * " where a and b ..." with a leading blank, or "" without conditions.
	 */
	public String getWhereHql() {
		if (conditions.isEmpty()) {
			return "";
		}
		StringBuilder sb = new StringBuilder(" where ");
		for (int i = 0; i < conditions.size(); i++) {
			if (i > 0) {
				sb.append(" and ");
			}
			sb.append(conditions.get(i));
		}
		return sb.toString();
	}

	/**
	 * The where clause followed by " order by property asc|desc" when a sort is set.
	 */
	public String getWhereAndOrderHql() {
		String hql = getWhereHql();
		if (sort != null) {
			// A sort without conditions gives " order by ..." with no where clause.
			hql += " order by " + sort + " " + order;
		}
		return hql;
	}

	public Map<String, Object> getParams() {
		return params;
	}
}
