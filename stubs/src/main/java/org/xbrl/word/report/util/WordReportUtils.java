// Stand-in for the maker's org.xbrl.word.report.util.WordReportUtils (library not served by any registry):
// reads report parameters and topic views from the report database; plain: reports no
// topic view and answers empty results.
package org.xbrl.word.report.util;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.DynaBean;

public class WordReportUtils {
	public WordReportUtils() {
		this(new HashMap<String, Object>());
	}

	public WordReportUtils(Map<String, Object> params) {
	}

	/** Plain stand-in: no topic view is supported; false. */
	public boolean isSupportTopicView(Connection connection) {
		return false;
	}

	/** Plain stand-in: no view is found; an empty array. */
	public String[] findInitViewName(Connection connection, String namePattern) {
		return new String[0];
	}

	/** Plain stand-in: no rows are read; an empty list. */
	public List<DynaBean> getRows(String viewName, Connection connection, Map<String, Object> queryParams) {
		return new ArrayList<DynaBean>();
	}

	/** Plain stand-in: the query is not run; an empty list. */
	public List<DynaBean> queryByParams(String sql, Map<String, Object> queryParams, Connection connection) {
		return new ArrayList<DynaBean>();
	}
}
