package net.obsavex.cloud.word.util;

import java.lang.reflect.Method;
import java.util.List;

import net.obsavex.cloud.word.model.report.DataDict;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Display texts for the status codes of reports, pages and audits (names from DataDict, which
 * DataDictObject may overwrite from cr_datadict), plus small string helpers.
 */
public class StringUtil {

	/**
	 * Name of the report status with this index (DataDict.ReportStatus); an unknown index gives
	 * the name of the "unknown" status.
	 */
	public static String getReportStatusText(int status) {
		for (DataDict.ReportStatus s : DataDict.ReportStatus.values()) {
			if (s.getIndex() == status) {
				return s.getName();
			}
		}
		return DataDict.ReportStatus.__1.getName();
	}

	/**
	 * Label style of a report status, following the page status styles: not filled "0" default,
	 * filling "1" primary, submitted "2" secondary, waiting for audit "3" success, passed "4" and
	 * returned "5" warning, reapply "6" and refused "8" danger, reapply agreed "7" info; anything
	 * else default.
	 */
	public static String getReportStatusTextClass(String status) {
		if (status == null) {
			return DataDict.PageStatusClass._nodata.getName();
		}
		// Trimmed, so " 4 " matches; 6 and 8 share one style.
		switch (status.trim()) {
		case "1":
			return DataDict.PageStatusClass._begin.getName();
		case "2":
			return DataDict.PageStatusClass._submit.getName();
		case "3":
			return DataDict.PageStatusClass._send.getName();
		case "4":
			return DataDict.PageStatusClass._audit.getName();
		case "5":
			return DataDict.PageStatusClass._submit_back.getName();
		case "6":
		case "8":
			return DataDict.PageStatusClass._apply_back.getName();
		case "7":
			return "label-info";
		default:
			return DataDict.PageStatusClass._nodata.getName();
		}
	}

	/**
	 * Name of the page status whose index is the given key ("nodata", "begin", ...); an unknown
	 * key comes back as it is.
	 */
	public static String getPageStatus(String status) {
		for (DataDict.ReportPageStatus s : DataDict.ReportPageStatus.values()) {
			// StringUtils.equals accepts null on either side; a null status matches only a null
			// index.
			if (StringUtils.equals(s.getIndex(), status)) {
				return s.getName();
			}
		}
		return status;
	}

	/**
	 * Label style of the page status whose index is the given key; an unknown key gives "".
	 */
	public static String getPageStatusClass(String status) {
		for (DataDict.PageStatusClass s : DataDict.PageStatusClass.values()) {
			if (StringUtils.equals(s.getIndex(), status)) {
				return s.getName();
			}
		}
		return "";
	}

	/**
	 * Name of the audit status (DataDict.ReportAuditStatus) of this flag; null or an unknown flag
	 * gives the name of the "unknown" status.
	 */
	public static String getAuditflagText(Integer auditflag) {
		// A null flag skips the loop instead of failing on unboxing.
		if (auditflag != null) {
			for (DataDict.ReportAuditStatus s : DataDict.ReportAuditStatus.values()) {
				if (s.getIndex() == auditflag.intValue()) {
					return s.getName();
				}
			}
		}
		return DataDict.ReportAuditStatus.__1.getName();
	}

	/**
	 * Company type names by key. The project names no company types anywhere, so the key itself
	 * is the name until names are defined here.
	 */
	public static String getCompanyTypeNameByKey(String key) {
		return key;
	}

	/**
	 * Extension of the file name in the path, with its dot and in lower case (".docx", as the
	 * callers compare it; "" when there is none).
	 */
	public static String getFileExtension(String filePath) {
		String ext = FilenameUtils.getExtension(filePath);
		// Empty covers both a null path and a name without a dot; ".DOCX" becomes ".docx".
		return StringUtils.isEmpty(ext) ? "" : "." + ext.toLowerCase();
	}

	/**
	 * Calls the named no-argument method on every element and joins the results as quoted items
	 * for an IN list, e.g. 'a','b'. Null elements and null results are skipped; an empty or null
	 * list gives "".
	 */
	public static String coverListToString(List<?> list, String methodName) {
		StringBuilder sb = new StringBuilder();
		// A null list gives "", as an empty one does.
		if (list == null) {
			return "";
		}
		for (Object item : list) {
			if (item == null) {
				continue;
			}
			Object value;
			try {
				// getMethod finds only public methods, declared or inherited.
				Method method = item.getClass().getMethod(methodName);
				value = method.invoke(item);
			} catch (Exception e) {
				throw new IllegalArgumentException(methodName + " on " + item.getClass().getName(), e);
			}
			if (value == null) {
				continue;
			}
			// A comma goes only between items, so skipped nulls leave no empty slots.
			if (sb.length() > 0) {
				sb.append(",");
			}
			// A quote inside a value is doubled: it's becomes 'it''s'.
			sb.append("'").append(value.toString().replace("'", "''")).append("'");
		}
		return sb.toString();
	}
}
