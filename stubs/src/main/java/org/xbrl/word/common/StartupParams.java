// Stand-in for the maker's org.xbrl.word.common.StartupParams (library not served by any registry): the server's
// settings, a copy of the properties it is started with, with typed getters for the keys the server reads.
package org.xbrl.word.common;

public class StartupParams extends ConfigProperties {
	private String instanceId;
	private Boolean dbWriteServiceEnabled;

	public StartupParams() {
	}

	/** Copies the settings; later changes to the source are not seen. */
	public StartupParams(ConfigProperties props) {
		if (props != null) {
			synchronized (props.getMap()) {
				getMap().putAll(props.getMap());
			}
		}
	}

	/** A setting, else a JVM system property, else an environment variable of that name. */
	private String getHomeSetting(String key) {
		String value = getString(key);
		if (value == null || value.trim().length() == 0)
			value = System.getProperty(key);
		if (value == null || value.trim().length() == 0)
			value = System.getenv(key);
		return value == null ? null : value.trim();
	}

	/** Folder of the reports and request files (SSE_REPORT_HOME). */
	public String getReportHome() {
		return getHomeSetting("SSE_REPORT_HOME");
	}

	/** Folder of the XBRL cache and of the published repository tables (XBRL_CACHE_HOME). */
	public String getXbrlCacheHome() {
		return getHomeSetting("XBRL_CACHE_HOME");
	}

	/** Base URL of the RSS collect service (rss.collect.url). */
	public String getRssCollectUrl() {
		return getString("rss.collect.url", "");
	}

	/** Address of this web site, as RSS links give it (website.url). */
	public String getWebsiteUrl() {
		return getString("website.url", "");
	}

	/** Threads of the data query server (db.query.thread.count, default 0: none). */
	public int getDbQueryThreadCount() {
		return getInt32("db.query.thread.count", 0);
	}

	/** Name of this server instance (set at start, else instance.id). */
	public String getInstanceId() {
		return instanceId != null ? instanceId : getString("instance.id");
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	/** Whether request traces are written to the database (db.write.service.enabled, default true). */
	public boolean isDbWriteServiceEnabled() {
		if (dbWriteServiceEnabled != null)
			return dbWriteServiceEnabled.booleanValue();
		return getBoolean("db.write.service.enabled", true);
	}

	public void setDbWriteServiceEnabled(boolean enabled) {
		this.dbWriteServiceEnabled = Boolean.valueOf(enabled);
	}

	/** Whether unfinished validations are run again at start (redo.validation, default false). */
	public boolean isRedoValidation() {
		return getBoolean("redo.validation", false);
	}

	/** Folder where Word files that failed validation are moved (transfer.word.fail). */
	public String getTransferWordFail() {
		return getString("transfer.word.fail");
	}

	/** Folder where validated Word files are moved (transfer.word.succ). */
	public String getTransferWordSucc() {
		return getString("transfer.word.succ");
	}

	/** Folder where XBRL packages are written in transfer mode (transfer.xbrl.dir). */
	public String getTransferXbrlDir() {
		return getString("transfer.xbrl.dir");
	}

	/** Whether template paths are translated (path.translate.enabled, default false). */
	public boolean isPathTranslateEnabled() {
		return getBoolean("path.translate.enabled", false);
	}

	/** Whether control information is kept in built instances (save.control.info, default false). */
	public boolean isSaveControlInfo() {
		return getBoolean("save.control.info", false);
	}

	/** Whether requests may ask for asynchronous processing (support.async.actions, default true). */
	public boolean isSupportAsyncActions() {
		return getBoolean("support.async.actions", true);
	}

	/** Whether formulas are checked in validation (validate.formula, default true). */
	public boolean isValidateFormula() {
		return getBoolean("validate.formula", true);
	}
}
