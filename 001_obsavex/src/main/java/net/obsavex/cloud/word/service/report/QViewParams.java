/*
 * Carries the options for one report view or processing run. It extends the XdbParams map: most
 * flags sit in plain fields, while report totals, error counts, the data report id and import
 * targets are entries in the inherited map under fixed keys. Callers fill it through setters
 * before passing it on. clone() returns a copy whose nested parameter map is separate and whose
 * page permission content is cleared. removeExtraChildTuples is read from system configuration at
 * construction, and level starts at 1.
 */
package net.obsavex.cloud.word.service.report;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import net.obsavex.cloud.html.XdbParams;
import net.obsavex.cloud.word.config.SystemConfig;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class QViewParams extends XdbParams {
	private int _workScenarioId;
	private boolean debugMode;
	private String userId;
	private String userName;
	private boolean permControl;// 启用权限控制
	private PagePermControl pagePerms; // 需要验证的权限内容
	private boolean cacheBuilder;
	private IHtmlDataBuilder dataBuilder;
	private boolean override;
	private boolean overrideClearContent;
	private boolean synTaCode;
	private boolean removeExtraTuples; // 删除多余元素
	private boolean removeExtraChildTuples;
	private String handleId;
	private String status; // 用户文档使用

	/**
	 * @return the _workScenarioId
	 */
	public int getWorkScenarioId() {
		return _workScenarioId;
	}

	/**
	 * @param workScenarioId
	 *            the _workScenarioId to set
	 */
	public void setWorkScenarioId(int workScenarioId) {
		this._workScenarioId = workScenarioId;
	}

	/**
	 * 构造函数
	 */
	public QViewParams() {
		// Reads the remove.extra.child.tuples setting with true as the fallback, so new instances
		// remove extra child tuples unless the configuration or a setter says otherwise.
		this.removeExtraChildTuples = SystemConfig.getInstance().getBoolean("remove.extra.child.tuples", true);
	}

	// Reads the count from the inherited map; an absent key yields 0, and a stored value that is
	// not an Integer fails the cast.
	public Integer getReportTotal() {
		Object o = this.get("REPORT_TOTAL_SIZE");
		return (o == null ? 0 : ((Integer) o).intValue());
	}
	// Same pattern as getReportTotal under its own key: an absent entry means 0.
	public Integer getReportErrorCount() {
		Object o = this.get("REPORT_ERROR_COUNT_SIZE");
		return (o == null ? 0 : ((Integer) o).intValue());
	}
	public void setReportErrorCount(Integer reportErrorCount) {
		this.put("REPORT_ERROR_COUNT_SIZE", reportErrorCount);
	}
	public void setReportTotal(Integer reportTotal) {
		this.put("REPORT_TOTAL_SIZE", reportTotal);
	}

	/**
	 * @return the handleId
	 */
	public String getHandleId() {
		return handleId;
	}

	/**
	 * @param handleId the handleId to set
	 */
	public void setHandleId(String handleId) {
		this.handleId = handleId;
	}

	public boolean isRemoveExtraTuples() {
		return removeExtraTuples;
	}

	public void setRemoveExtraTuples(boolean removeExtraTuples) {
		this.removeExtraTuples = removeExtraTuples;
	}

	public boolean isSynTaCode() {
		return synTaCode;
	}

	public void setSynTaCode(boolean synTaCode) {
		this.synTaCode = synTaCode;
	}

	public boolean isOverrideClearContent() {
		return overrideClearContent;
	}

	public void setOverrideClearContent(boolean overrideClearContent) {
		this.overrideClearContent = overrideClearContent;
	}

	public boolean isOverride() {
		return override;
	}

	// Defaults to 1 when never set.
	private int level = 1; // 处理级别：EXTRACT等使用
	private String pageId; // 部分处理使用
	private String version; // 版本号
	private boolean onlyInitBaseInfo;
	private static final long serialVersionUID = 1L;

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public String getPageId() {
		return pageId;
	}

	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	public void setOverride(boolean override) {
		this.override = override;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public boolean isOnlyInitBaseInfo() {
		return onlyInitBaseInfo;
	}

	public void setOnlyInitBaseInfo(boolean onlyInitBaseInfo) {
		this.onlyInitBaseInfo = onlyInitBaseInfo;
	}

	public String getDataReportId() {
		// Kept in the inherited map rather than a field, so it travels with the map contents; any
		// stored object comes back through toString, and an absent entry gives null.
		Object o = super.get("DATA_REPORT_ID");
		return o == null ? null : o.toString();
	}
	public void setDataReportId(String dataReportId) {
		super.put("DATA_REPORT_ID", dataReportId);
	}

	public void setTargetContainerTag(String value) {
		// A null or empty value removes the key instead of storing it, so the getter then returns
		// null rather than an empty string.
		if (StringUtils.isEmpty(value))
			super.remove("IMPORT_TARGET_CONTAINER_TAG");
		else
			super.put("IMPORT_TARGET_CONTAINER_TAG", value);
	}

	public String getTargetContainerTag() {
		Object o = super.get("IMPORT_TARGET_CONTAINER_TAG");
		return o != null ? o.toString() : null;
	}

	public void setTargetConcepts(List<String> tags) {
		// A null or empty list removes the key, so the getter then returns its empty list.
		if (tags == null || tags.isEmpty())
			super.remove("IMPORT_TARGET_CONCEPT");
		else
			super.put("IMPORT_TARGET_CONCEPT", tags);
	}

	public List<String> getTargetConcepts() {
		Object o = super.get("IMPORT_TARGET_CONCEPT");
		// When the entry is a List, the stored list itself is returned, so a caller's changes
		// reach this object; otherwise the shared immutable empty list is returned, never null.
		if (o instanceof List)
			return (List<String>) o;
		return Collections.EMPTY_LIST;
	}

	public boolean isCacheBuilder() {
		return cacheBuilder;
	}

	public void setCacheBuilder(boolean cacheBuilder) {
		this.cacheBuilder = cacheBuilder;
	}

	@Override
	public QViewParams clone() {
		// super.clone makes the copy. A nested map that has entries then gets its own HashMap, so
		// puts or removes on the clone's nested params leave the source's map untouched, though
		// the values inside are shared.
		QViewParams params = (QViewParams)super.clone();
		if ((nestedParams != null) && !nestedParams.isEmpty()) {
			params.nestedParams = new HashMap<String, Object>();
			params.nestedParams.putAll(nestedParams);
		}
		// The clone never carries page permission content; a caller that needs checks on the copy
		// must set it again.
		params.pagePerms = null; 
		return params;
	}

	public IHtmlDataBuilder getDataBuilder() {
		return dataBuilder;
	}

	public void setDataBuilder(IHtmlDataBuilder dataBuilder) {
		this.dataBuilder = dataBuilder;
	}

	public boolean isPermControl() {
		return permControl;
	}

	public void setPermControl(boolean permControl) {
		this.permControl = permControl;
	}

	public PagePermControl getPagePerms() {
		return pagePerms;
	}

	public void setPagePerms(PagePermControl pagePerms) {
		this.pagePerms = pagePerms;
	}

	/**
	 * @return the userId
	 */
	public String getUserId() {
		return userId;
	}

	/**
	 * @param userId the userId to set
	 */
	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * @return the debugMode
	 */
	public boolean isDebugMode() {
		return debugMode;
	}

	/**
	 * @param debugMode the debugMode to set
	 */
	public void setDebugMode(boolean debugMode) {
		this.debugMode = debugMode;
	}

	/**
	 * @return the userName
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * @param userName the userName to set
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}

	public boolean isRemoveExtraChildTuples() {
		return removeExtraChildTuples;
	}

	public void setRemoveExtraChildTuples(boolean removeExtraChildTuples) {
		this.removeExtraChildTuples = removeExtraChildTuples;
	}

	/**
	 * @return the status
	 */
	public String getStatus() {
		return status;
	}

	/**
	 * @param status the status to set
	 */
	public void setStatus(String status) {
		this.status = status;
	}
}
