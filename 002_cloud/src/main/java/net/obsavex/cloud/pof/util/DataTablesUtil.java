/*
 * Reads DataTables paging parameters from a request map: the page size from iDisplayLength, and a
 * 1-based page number derived from the start offset in iDisplayStart. Values that cannot be parsed
 * fall back to 10 rows and offset 0.
 */
package net.obsavex.cloud.pof.util;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class DataTablesUtil {
	
	public static int getRows(Map<String, Object> params)
	{
		int iRows = 10;

		Object val = params.get("iDisplayLength");
		// A missing key leaves val null, so toString throws; a non-numeric string is swallowed and
		// the default is kept.
		if (!StringUtils.isEmpty(val.toString())) {
			try {
				iRows = Integer.valueOf(val.toString());
			} catch (Exception ex) {
			}
		}

		return iRows;
	}
	
	/**
	 * 获取dataTable的参数，并返回页码
	 * @param params
	 * @return
	 */
	public static int getPage(Map<String, Object> params){
		int iFirst = 0;
		int iRows = 10;

		Object val = params.get("iDisplayStart");
		if (!StringUtils.isEmpty(val.toString())) {
			try {
				iFirst = Integer.valueOf(val.toString());
			} catch (Exception ex) {
			}
		}
		val = params.get("iDisplayLength");
		if (!StringUtils.isEmpty(val.toString())) {
			try {
				iRows = Integer.valueOf(val.toString());
			} catch (Exception ex) {
			}
		}
		// Example: start 20 with length 10 gives page 3; a length of 0 throws ArithmeticException.
		int iPage = iFirst / iRows + 1;
		return iPage;
	}
}
