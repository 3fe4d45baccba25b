/*
 * Tracks the progress of one batch report task for a user and organisation. It holds success and
 * failure counts, collected messages, the handlers that worked on each report, and the files
 * produced. Instances are Java-serializable, and getRedisName gives the fixed name used for them.
 * Workers call addSuccess, addFail and addHandler as reports complete, then setFinished. setNew
 * reuses the same object for the next task and keeps the user and organisation. The getters return
 * the live lists, so callers see and can change the internal state.
 */
package net.obsavex.cloud.pof.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 封装报表批量操作的状态。这些信息存储在Redis中。
 */
public class ReportBatchState implements Serializable  {
	/**
	 * Stored states deserialize only while this number matches the class.
	 */
	private static final long serialVersionUID = 3L;

	/**
	 * This is a non-static inner class, so each handler holds a reference to its enclosing state,
	 * which is serialized along with it.
	 */
	public class ReportBatchHandler implements Serializable   
	{
		String handler;
		String reportId;
		String message;
		
		public ReportBatchHandler(String handler, String reportId) {
			this.handler = handler;
			this.reportId = reportId;
		}

		public ReportBatchHandler(String handler, String reportId, String msg) {
			this.handler = handler;
			this.reportId = reportId;
			this.message = msg;
		}

		public String getHandler() {
			return handler;
		}

		public void setHandler(String handler) {
			this.handler = handler;
		}

		public String getReportId() {
			return reportId;
		}

		public void setReportId(String reportId) {
			this.reportId = reportId;
		}

		public String getMessage() {
			return message;
		}

		public void setMessage(String msg) {
			this.message = msg;
		}
		
	}

	public static String getRedisName() {
		return "reportBatchState";
	}
	
	public ReportBatchState(String taskId, String orgId, String userId, BatchReportVO.ReportBatchType type) {
		this.taskId = taskId;
		this.orgId = orgId;
		this.type = type;
		this.userId = userId;
	}
	
	/**
	 * Resets everything tied to the previous task but keeps userId and orgId. The lists are
	 * cleared in place, so a list obtained earlier from getErrorMsgs or getHandlerList becomes
	 * empty too.
	 */
	public void setNew(String taskId, BatchReportVO.ReportBatchType type) {
		this.taskId = taskId;
		this.type = type;
		this.finished = false;
		this.successCount = 0;
		this.failCount = 0;
		this.errorMsgs.clear();
		this.handlerList.clear();
		this.downloadFiles = null;
		this.file = null;
	}
		
	private BatchReportVO.ReportBatchType type;
	private String taskId;
	private String userId;
	private String orgId;
	private boolean finished = false;
	private int successCount = 0;
	private int failCount = 0;
	private List<String>  errorMsgs = new java.util.ArrayList<String>();
	private List<ReportBatchHandler> handlerList = new ArrayList<ReportBatchHandler>();

	private List<String> downloadFiles = null;
	
	public boolean isFinished() {
		return finished;
	}
	public void setFinished(boolean finished) {
		this.finished = finished;
		// Any call drops the download files, including one that sets finished to false. Files
		// added before setFinished are therefore lost, so addDownloadFile must come after it.
		this.downloadFiles = null;
	}
	public int getSuccessCount() {
		return successCount;
	}
	public int getFailCount() {
		return failCount;
	}
	public BatchReportVO.ReportBatchType getType() {
		return type;
	}
	public String getTaskId() {
		return taskId;
	}
	
	public List<String> getErrorMsgs() {
		return errorMsgs;
	}
	public List<ReportBatchHandler> getHandlerList() {
		return handlerList;
	}
	/**
	 * 下载文件列表.
	 */
	public List<String> getDownloadFiles() {
		return this.downloadFiles;
	}
	public void addDownloadFile(String file) {
		// The list is created lazily, so getDownloadFiles returns null until the first file is
		// added.
		if(this.downloadFiles == null) {
			this.downloadFiles = new ArrayList<String>();
		}
		this.downloadFiles.add(file);
	}

	public void addSuccess() {
		successCount += 1;
	}

	/**
	 * A success with a message still goes into errorMsgs, so that list holds messages from both
	 * outcomes. Example: two addSuccess(msg) calls and one addFail give successCount 2, failCount
	 * 1 and three messages.
	 */
	public void addSuccess(String msg) {
		successCount += 1;
		errorMsgs.add(msg);
	}

	public void addFail(String msg) {
		failCount += 1;
		errorMsgs.add(msg);
	}

	public void addHandler(String handler, String reportId) {
		handlerList.add(new ReportBatchHandler(handler, reportId));
	}
	public void addHandler(String handler, String reportId, String message) {
		handlerList.add(new ReportBatchHandler(handler, reportId, message));
	}
	
	private String file = null;
	public String getFile() {
		return file;
	}
	public void setFile(String file) {
		this.file = file;
	}
	public String getOrgId() {
		return orgId;
	}
	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
}
