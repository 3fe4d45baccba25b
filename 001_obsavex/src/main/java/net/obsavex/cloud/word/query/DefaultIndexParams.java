/*
 * Holds shared IndexParam constants for report parameters and a lookup that folds several
 * data-type names onto one combined value. The DefaultParams array carries five of them.
 * REPORT_PERIOD_TYPE stays outside the array and is added to an IndexInfo by
 * defaultInheritedPeriod.
 */
package net.obsavex.cloud.word.query;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.util.StringUtils;

public abstract class DefaultIndexParams {

	/**
	 * Empty or null names are returned before the lookup, since ConcurrentHashMap rejects null
	 * keys. A name not in the map comes back unchanged, while "上期", for example, maps to "期初|上期".
	 */
	public static String getStandardDataTypeName(String name) {
		if (StringUtils.isEmpty(name))
			return name;
		String ret = dataTypeNameMap.get(name);
		if (ret == null)
			return name;
		else
			return ret;
	}

	public static final IndexParam REPORT_MARK_DATE = new IndexParam(
			"report_mark_date", "report_mark_date", "标识日期", "报告标识日期",
			"DATE", "2014-12-31", "report_mark_date");
	public static final IndexParam REPORT_TYPE = new IndexParam("report_type",
			"report_type", "报告类型", "报告类型（GB0000,SG0000）", "STRING",
			"GB0101", "report_type");
	public static final IndexParam REPORT_YEAR = new IndexParam("report_year",
			"report_year", "报告年度", "报告年度", "NUMBER", "2014", "report_year");
	public static final IndexParam CONSOLIDATE_TYPE_NAME = new IndexParam(
			"consolidate_type_name", "consolidate_type_name", "报表类型",
			"合并母公司类型名称", "STRING", "合并", "consolidate_type_name");

	public static final IndexParam DATA_TYPE_NAME = new IndexParam(
			"data_type_name", "data_type_name", "数据类型", "数据类型名称", "STRING",
			"期末|本期", "data_type_name");

	public static final IndexParam REPORT_PERIOD_TYPE = new IndexParam(
			"reportPeriodType", "reportPeriodType", "报告时期", "报告时期", "STRING",
			"LastGB0101", "");

	/**
	 * These are shared instances, so code that edits one in place changes it for every user;
	 * IndexInfo clones REPORT_PERIOD_TYPE before setting its value.
	 */
	public static final IndexParam[] DefaultParams = new IndexParam[] {
			REPORT_MARK_DATE, REPORT_TYPE, REPORT_YEAR,
			CONSOLIDATE_TYPE_NAME, DATA_TYPE_NAME  };

	private static final Map<String, String> dataTypeNameMap;
	static {
		dataTypeNameMap = new ConcurrentHashMap<>();
		dataTypeNameMap.put("本期", "期末|本期");
		dataTypeNameMap.put("期末", "期末|本期");
		dataTypeNameMap.put("当期", "期末|本期");
		dataTypeNameMap.put("期初", "期初|上期");
		dataTypeNameMap.put("上期", "期初|上期");
	}
}
