/*
 * Declares the review service over XdbTable records on top of BaseServiceI. It covers listing
 * review tables, finding reports a user may accept or issue for a task and stock, reading view or
 * table rows, saving one reviewed cell, accepting reviews and synchronising tables.
 */
package net.obsavex.cloud.word.service.review;

import java.util.List;
import java.util.Map;

import net.obsavex.cloud.word.model.xdb.review.CanAcceptReportType;
import net.obsavex.cloud.word.model.xdb.review.RevTable;
import net.obsavex.cloud.word.model.xdb.review.ReviewTable;
import net.obsavex.cloud.word.model.xdb.review.XdbTable;
import net.obsavex.cloud.word.service.BaseServiceI;

public interface ReviewServiceI extends BaseServiceI<XdbTable> {
	/**
	 * Interface fields are implicitly public static final; no method declared here returns these
	 * status codes.
	 */
	final int ERROR = -1;
	final int NOT_FOUND = 0;
	final int OK = 1;

	List<ReviewTable> getReviewTables();

	List<CanAcceptReportType> getCanAcceptReports(String taskId, String stockId, String userId);

	List<CanAcceptReportType> getCanIssueReports(String taskId, String stockId, String userId);

	RevTable findViewRows(String tablename, Map<String, String> map);

	RevTable findTableRows(Map<String, String> map);

	boolean saveReview(String tableName, String keyColumn, String keyValue, String column, String value, String userId);

	boolean acceptReview(Map<String, String> data, Map<String, Object> map);

	boolean acceptReviewEnd(String rowId);

	boolean saveSyncTables(Map<String, Object> map);

	boolean saveSyncTableData(String[] id, Map<String, Object> map);
}
