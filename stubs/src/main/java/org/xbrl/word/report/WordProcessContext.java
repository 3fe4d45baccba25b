// Stand-in for the maker's org.xbrl.word.report.WordProcessContext (library not served by any registry):
// the state of one Word processing run (request, server, report, instance, storage, result, flags); plain holder.
package org.xbrl.word.report;

import net.obsavex.xbrl.core.XbrlInstance;
import org.xbrl.word.common.ServerContext;
import org.xbrl.word.common.cache.CacheManager;
import org.xbrl.word.common.protocol.ValidateRequest;

public class WordProcessContext {
	private ValidateRequest validateRequest;
	private ServerContext serverContext;
	private WordReport wordReport;
	private XbrlInstance instance;
	private XbrlStorage storage;
	private final ValidateResult validateResult = new ValidateResult();
	private XbrlUsage xbrlUsage = XbrlUsage.None;
	private boolean saveControlInfo;
	private boolean saveWordDecimals;
	private boolean validateFormula = true;
	private boolean validateInstance = true;

	public void setValidateRequest(ValidateRequest validateRequest) {
		this.validateRequest = validateRequest;
	}

	public void setServerContext(ServerContext serverContext) {
		this.serverContext = serverContext;
	}

	/** The server's cache manager, or null without a server context. */
	public CacheManager getCacheManager() {
		return serverContext != null ? serverContext.getCacheManager() : null;
	}

	public WordReport getWordReport() {
		return wordReport;
	}

	public void setWordReport(WordReport wordReport) {
		this.wordReport = wordReport;
	}

	public XbrlInstance getInstance() {
		return instance;
	}

	public XbrlStorage getStorage() {
		return storage;
	}

	public void setStorage(XbrlStorage storage) {
		this.storage = storage;
	}

	/** Never null: the run's result starts empty. */
	public ValidateResult getValidateResult() {
		return validateResult;
	}

	public void setXbrlUsage(XbrlUsage xbrlUsage) {
		this.xbrlUsage = xbrlUsage;
	}

	public void setSaveControlInfo(boolean saveControlInfo) {
		this.saveControlInfo = saveControlInfo;
	}

	public void setSaveWordDecimals(boolean saveWordDecimals) {
		this.saveWordDecimals = saveWordDecimals;
	}

	public void setValidateFormula(boolean validateFormula) {
		this.validateFormula = validateFormula;
	}

	public void setValidateInstance(boolean validateInstance) {
		this.validateInstance = validateInstance;
	}
}
