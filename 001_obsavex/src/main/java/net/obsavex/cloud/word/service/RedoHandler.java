/*
 * Re-queues validation requests that did not finish before a restart. restartValidate merges the
 * records held in the server's online-redo store with unfinished requests from the request-info
 * service, skipping duplicates by OnlineRecord equality, and enqueues a rebuilt ValidateRequest
 * for each. buildRequest recreates a request by reading an "<id>_req.xml" file, either from the
 * record's stored validate directory or by searching year folders under the report home. redo does
 * the same for a single record and also sets noCache.
 */
package net.obsavex.cloud.word.service;

import java.io.File;
import java.io.IOException;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.xml.stream.XMLStreamException;

import net.obsavex.cloud.word.model.info.RequestInfo;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbrl.word.common.WordServerBase;
import org.xbrl.word.common.exception.ServerException;
import org.xbrl.word.common.protocol.OnlineRecord;
import org.xbrl.word.common.protocol.ValidateRequest;

import system.io.IOHelper;
import system.qizx.util.basic.PathUtil;

/**
 * 用于处理故障系统重启时重做在线系统中的验证请求。
 */
public class RedoHandler {
	private static final Logger log = LoggerFactory.getLogger(RedoHandler.class);
	private final WordServerBase serverContext;
	private final RequestInfoService requestInfoService;

	public RedoHandler(WordServerBase serverContext, RequestInfoService requestInfoService) {
		this.serverContext = serverContext;
		this.requestInfoService = requestInfoService;
	}

	/**
	 * 启动服务后，重做未完成的验证请求。
	 */
	@SuppressWarnings("unchecked")
	public void restartValidate() {
		List<OnlineRecord> recList = null;

		try {
			// Records are read with the "redo_" prefix; an IOException leaves an empty list
			// instead of aborting the restart.
			recList = serverContext.getOnlineRedo().getRedoRecords("redo_");
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (recList == null) {
			recList = new ArrayList<OnlineRecord>();
		}

		try {
			List<RequestInfo> redoList = requestInfoService.getUnfinisedRequests();
			if (redoList != null && redoList.size() > 0) {
				for (RequestInfo info : redoList) {
					OnlineRecord rec = new OnlineRecord();
					rec.setBulletinId(info.getBulletinId());
					rec.setCompany(info.getCompanyCode());
					rec.setRequestId(info.getRequestId());
					rec.setValidateId(info.getValidateId());
					rec.setValidateDir(info.getValidateDir());
					boolean foundInPending = false;
					for (OnlineRecord at : recList) {
						// When a database request matches a pending redo record, its directory and
						// request id overwrite the record's values and no duplicate is added.
						if (at.equals(rec)) {
							at.setValidateDir(rec.getValidateDir());
							at.setRequestId(rec.getRequestId());
							foundInPending = true;
							break;
						}
					}
					if (!foundInPending) {
						recList.add(rec);
					}
				}
			}
		} catch (Exception e) {
			// A failure reading the database still lets the redo-store records be processed.
			e.printStackTrace();
		}
		if (recList.size() == 0)
			return;

		for (OnlineRecord rec : recList) {
			ValidateRequest vr = buildRequest(rec);
			// A non-empty request id from the record replaces the one loaded from XML, so the
			// rerun keeps the original request id.
			if (vr != null && !StringUtils.isEmpty(rec.getRequestId())) {
				vr.setRequestId(rec.getRequestId());
			}
			// Records whose request file cannot be found are skipped; an enqueue failure is
			// printed and the loop moves on to the next record.
			if (vr != null) {
				try {
					serverContext.enqueRequest(vr);
					log.info("Redo: " + vr.getCompanyCode() + " " + vr.getBulletinID());
				} catch (ServerException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * A single Calendar reused by getYear and getCurrentYear, each of which resets it to the
	 * current time before reading the year.
	 */
	private Calendar calendar = Calendar.getInstance();

	/**
	 * 获取当前年份。
	 * 
	 * @return
	 */
	public String getCurrentYear() {
		calendar.setTime(new Date());
		return Integer.toString(calendar.get(Calendar.YEAR));
	}

	/**
	 * 返回当前年份加val后的年份。如val=0, 返回当前年。
	 * 
	 * @param val
	 * @return
	 */
	public String getYear(int val) {
		calendar.setTime(new Date());
		// If the current year is Y, getYear(-2) returns Y-2 as text.
		return Integer.toString(calendar.get(Calendar.YEAR) + val);
	}

	private boolean loadRequest(String dir, String id, ValidateRequest req) {
		// The request file is <dir>/<id>_req.xml; a missing file, empty content or a parse error
		// returns false.
		String reqFile = PathUtil.makePath(dir, id + "_req.xml");
		if (new File(reqFile).exists()) {
			String xml = IOHelper.readAllUtf8(reqFile);
			if (!StringUtils.isEmpty(xml)) {
				try {
					req.loadXml(xml);
					return true;
				} catch (ProtocolException e) {
					e.printStackTrace();
					return false;
				} catch (XMLStreamException e) {
					e.printStackTrace();
					return false;
				}
			}
		}
		return false;
	}

	private List<String> listFileNames(File dir) {
		List<String> names = new ArrayList<String>();
		if (dir != null) {
			// listFiles returns plain files as well as directories; each name is tried as a
			// company folder.
			for (File f : dir.listFiles()) {
				names.add(f.getName());
			}
		}
		return names;
	}

	/**
	 * 为指定的报告创建一个新的验证请求，并加入队列。
	 * 
	 * @param record
	 * @return
	 */
	public boolean redo(OnlineRecord record) {
		ValidateRequest vr = buildRequest(record);
		if (vr != null) {
			// noCache is set here only; restartValidate enqueues its requests without it.
			vr.setNoCache(true);
			if (!StringUtils.isEmpty(record.getRequestId())) {
				vr.setRequestId(record.getRequestId());
			}

			try {
				serverContext.enqueRequest(vr);
				log.info("Redo: " + vr.getCompanyCode() + " " + vr.getBulletinID());
				return true;
			} catch (ServerException e) {
				e.printStackTrace();
				return false;
			}
		}

		return false;
	}

	/**
	 * 创建重新验证的请求。
	 * 
	 * @param rec
	 * @return
	 */
	private ValidateRequest buildRequest(OnlineRecord rec) {
		String vldDir = rec.getValidateDir();
		String reportHome = serverContext.getReportHome();
		String baseDir;
		String vldId = rec.getValidateId();
		String company = rec.getCompany();
		String reportId = rec.getBulletinId();
		ValidateRequest vr = new ValidateRequest();
		if (StringUtils.isEmpty(vldDir)) {
			// With no stored directory, the search covers check/<year>/<company>/<reportId> for
			// the current year and the nine before it, newest first, and returns the first request
			// that loads.
			baseDir = PathUtil.makePath(reportHome, "check");
			for (int ii = 0; ii < 10; ii++) {
				String dir = PathUtil.makePath(baseDir, getYear(-ii));
				// With no company known, every entry in the year folder is tried as the company.
				if (StringUtils.isEmpty(company)) {
					File curDir = new File(dir);
					if (!curDir.exists()) {
						continue;
					}
					// 在所有子目录中查找。
					for (String sub : listFileNames(curDir)) {
						String theDir = PathUtil.makePath(PathUtil.makePath(dir, sub), reportId);
						if (loadRequest(theDir, vldId, vr)) {
							return vr;
						}
					}
				} else {
					// 按指定Company查找
					String theDir = PathUtil.makePath(PathUtil.makePath(dir, company), reportId);
					if (loadRequest(theDir, vldId, vr)) {
						return vr;
					}
				}
			}
			return null; // 找不到相应的验证请求。
		} else {
			// A stored directory may contain the placeholder $SSE_REPORT_HOME; its first
			// occurrence is replaced by the current report home before the file is read.
			String reqPath = StringUtils.replaceOnce(vldDir, "$SSE_REPORT_HOME", reportHome);
			if (loadRequest(reqPath, vldId, vr)) {
				return vr;
			}
			return null;
		}
	}

}
