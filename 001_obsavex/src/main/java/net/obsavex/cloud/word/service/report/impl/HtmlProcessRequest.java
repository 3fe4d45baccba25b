/*
 * Carries the parameters of one HTML report processing request: who is asking and for which report
 * and page, validation and override switches, audit settings, a string metadata map and an object
 * attribute map. It always reports its process type as HTML validation. Some flags are read
 * indirectly: needCmp falls back to a metadata entry, and the signal flag exists only as a
 * "_SIG_REDIS" metadata entry. Writers create either map on first use, while readers return null
 * or false when the map is absent. Getters marked JsonIgnore are skipped by Jackson when it writes
 * JSON.
 */
package net.obsavex.cloud.word.service.report.impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.obsavex.cloud.word.service.report.ActionType;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.xbrl.word.common.Request;
import org.xbrl.word.common.processor.ProcessType;

import system.xml.XmlBoolean;

public class HtmlProcessRequest implements ProcessConstants, Request {

	@JsonIgnore
	@Override
	public ProcessType getProcessType() {
		return ProcessType.HtmlValidate;
	}

	/**
	 * Extra per-request objects. The map is created by the first setAttribute call and stays null
	 * until then.
	 */
	private Map<String, Object> attributes;

	/**
	 * Either a Boolean or any object whose text isShiftDown parses, so clients may send true,
	 * "true" or "TRUE".
	 */
	private Object shiftKey;

	private String type;

	public Object getShiftKey() {
		return shiftKey;
	}

	public void setShiftKey(Object shiftKey) {
		this.shiftKey = shiftKey;
	}

	@JsonIgnore
	public boolean isShiftDown() {
		if (shiftKey != null) {
			if (shiftKey instanceof Boolean) {
				return ((Boolean) shiftKey);
			}
			return XmlBoolean.valueOf(shiftKey.toString().toLowerCase());
		}
		return false;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	private ActionType actionType;

	public ActionType getActionType() {
		return actionType;
	}

	public void setActionType(ActionType actionType) {
		this.actionType = actionType;
	}

	private String userId;
	private String handle;
	private String reportId;
	private String pageId;
	private String review;
	private String wordPath;
	private boolean validateEmbededXbrl;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getHandle() {
		return handle;
	}

	public void setHandle(String handle) {
		this.handle = handle;
	}

	public String getReportId() {
		return reportId;
	}

	public void setReportId(String reportId) {
		this.reportId = reportId;
	}

	public String getPageId() {
		return pageId;
	}

	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	public String getReview() {
		return review;
	}

	public void setReview(String review) {
		this.review = review;
	}

	private Integer errorCount;

	public Integer getErrorCount() {
		return errorCount;
	}

	public void setErrorCount(Integer errorCount) {
		this.errorCount = errorCount;
	}

	private boolean cmp;

	public boolean isCmp() {
		return cmp;
	}

	public void setCmp(boolean cmp) {
		this.cmp = cmp;
	}

	@JsonIgnore
	public boolean needCmp() {
		if (this.cmp) {
			return true;
		}
		if (XmlBoolean.valueOf(this.getMetaValue("CMP_WHEN_EXISTS_CMP_SCHEME"))) {
			return true;// 有CMP文件， 且参数开启生成CMP_INDEX选项。 需要生成
		}
		return false;
	}

	public boolean isValidateEmbededXbrl() {
		return validateEmbededXbrl;
	}

	public void setValidateEmbededXbrl(boolean validateEmbededXbrl) {
		this.validateEmbededXbrl = validateEmbededXbrl;
	}

	public String getWordPath() {
		return wordPath;
	}

	public void setWordPath(String wordPath) {
		this.wordPath = wordPath;
	}

	/**
	 * 请示后，等待一段时间再查询结果。
	 */
	private int sleep;// 等待时间

	public int getSleep() {
		return sleep;
	}

	public void setSleep(int sleep) {
		this.sleep = sleep;
	}

	private Boolean baseExcel;

	public Boolean getBaseExcel() {
		return baseExcel;
	}

	public void setBaseExcel(Boolean baseExcel) {
		this.baseExcel = baseExcel;
	}

	// 以下是保存后批量验证参数
	private String[] checkValues = null;// 要验证的选项

	private String contextIdentifier;// 选择验证的上下文
	private String version; // 版本号

	private String errorViewBuilder;// 错误展示构建器。

	private Map<String, String> metaData;// 文档用户信息，如证券代码

	/**
	 * 是否覆盖到最新数据。
	 */
	private boolean overrideAll;
	private boolean override;

	public boolean isOverride() {
		return override;
	}

	public void setOverride(boolean override) {
		this.override = override;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	private String fileName;

	private boolean keepInputDocument;

	public boolean isKeepInputDocument() {
		return keepInputDocument;
	}

	public void setKeepInputDocument(boolean keepInputDocument) {
		this.keepInputDocument = keepInputDocument;
	}

	public String[] getCheckValues() {
		return checkValues;
	}

	public void setCheckValues(String[] checkValues) {
		// Stores a copy, so later changes to the caller's array do not reach the request. The
		// getter, however, hands out the stored array itself.
		this.checkValues = (checkValues != null) ? Arrays.copyOf(checkValues, checkValues.length) : null;
	}

	public String getContextIdentifier() {
		return contextIdentifier;
	}

	public void setContextIdentifier(String contextIdentifier) {
		this.contextIdentifier = contextIdentifier;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getErrorViewBuilder() {
		return errorViewBuilder;
	}

	/**
	 * @param errorViewBuilder
	 *            错误展示构建对象XML描述 /templateFile.xml#builderId,<br/>
	 */
	public void setErrorViewBuilder(String errorViewBuilder) {
		this.errorViewBuilder = errorViewBuilder;
	}

	public Map<String, String> getMetaData() {
		// Never returns null. An empty map is created and kept, so entries put into the returned
		// map become part of the request.
		if (metaData == null) {
			metaData = new HashMap<String, String>();
		}
		return metaData;
	}

	public void addMetaValue(String key, String v) {
		if (metaData == null) {
			metaData = new HashMap<String, String>();
		}
		metaData.put(key, v);
	}

	public String getMetaValue(String key) {
		// Does not create the map, so a lookup on a request without metadata stays side-effect
		// free and returns null.
		if (key == null || metaData == null) {
			return null;
		}
		return metaData.get(key);
	}

	@JsonIgnore
	public void setSignalRedis(boolean value) {
		if (metaData == null) {
			metaData = new HashMap<String, String>();
		}
		if (value == true) {
			metaData.put("_SIG_REDIS", "1");
		} else {
			metaData.remove("_SIG_REDIS");
		}
	}

	@JsonIgnore
	public boolean isSignalRedis() {
		if (metaData != null) {
			// Only the exact value "1" counts. For example, "true" or "01" under _SIG_REDIS reads
			// as false.
			return "1".equals(metaData.get("_SIG_REDIS"));
		}
		return false;
	}

	public void setMetaData(Map<String, String> metaData) {
		// Replaces the whole map reference, and null is accepted. A later addMetaValue or
		// getMetaData then starts a new empty map.
		this.metaData = metaData;
	}

	public boolean isOverrideAll() {
		return overrideAll;
	}

	public void setOverrideAll(boolean overrideAll) {
		this.overrideAll = overrideAll;
	}

	private boolean override2Null = false;
	private String redisDoingKey;
	private int retryTimes;

	/**
	 * 是否覆盖到全0历史报告。
	 */
	public boolean isOverride2Null() {
		return override2Null;
	}

	public void setOverride2Null(boolean override2Null) {
		this.override2Null = override2Null;
	}

	@JsonIgnore
	public String getRedisDoingKey() {
		return redisDoingKey;
	}

	public void setRedisDoingKey(String redisDoingKey) {
		this.redisDoingKey = redisDoingKey;
	}

	@JsonIgnore
	public int getRetryTimes() {
		return retryTimes;
	}

	public void setRetryTimes(int retryTimes) {
		this.retryTimes = retryTimes;
	}

	@JsonIgnore
	public Map<String, Object> getAttibutes() {
		// Unlike getMetaData, this may return null when no attribute has been set.
		return this.attributes;
	}

	public void setAttibutes(Map<String, Object> attibutes) {
		this.attributes = attibutes;
	}

	public void setAttribute(String key, Object value) {
		// A null value is stored as a mapping to null rather than removing the key. This differs
		// from the response's setAttribute.
		if (this.attributes == null) {
			this.attributes = new HashMap<String, Object>();
		}
		this.attributes.put(key, value);
	}

	public Object getAttribute(String key) {
		if (key == null || this.attributes == null) {
			return null;
		}
		return this.attributes.get(key);
	}

	public Boolean getIsAuditWord() {
		return isAuditWord;
	}

	public void setIsAuditWord(Boolean isAuditWord) {
		this.isAuditWord = isAuditWord;
	}

	public String getAuditPath() {
		return auditPath;
	}

	public void setAuditPath(String auditPath) {
		this.auditPath = auditPath;
	}

	public String getReportEndDate() {
		return reportEndDate;
	}

	public void setReportEndDate(String reportEndDate) {
		this.reportEndDate = reportEndDate;
	}

	// 审计参数
	private Boolean isAuditWord = false;// 审计参数 ：是否存在审计报告

	private String auditPath;// 审计参数 ：审计报告存储地址

	private String reportEndDate;// 审计参数 : 报告期

	private String userName; // 用户名

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public boolean isIgnoreStartDate() {
		return ignoreStartDate;
	}

	public void setIgnoreStartDate(boolean ignoreStartDate) {
		this.ignoreStartDate = ignoreStartDate;
	}

	private boolean ignoreStartDate; // 是否忽略启用期间。

}
