// Stand-in for the maker's org.xbrl.word.report.WordProcessContext (library not served by any registry):
// the state of one Word processing run (server, report, instance, storage, result); plain holder.
package org.xbrl.word.report;

import net.obsavex.xbrl.core.XbrlInstance;
import org.xbrl.word.common.ServerContext;
import org.xbrl.word.common.cache.CacheManager;
import org.xbrl.word.common.protocol.ValidateRequest;

public class WordProcessContext {
	private ServerContext serverContext;
	private WordReport wordReport;
	private XbrlInstance instance;
	private XbrlStorage storage;
	private final ValidateResult validateResult = new ValidateResult();

	public void setValidateRequest(ValidateRequest validateRequest) {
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
	}

	public void setSaveControlInfo(boolean saveControlInfo) {
	}

	public void setSaveWordDecimals(boolean saveWordDecimals) {
	}

	public void setValidateFormula(boolean validateFormula) {
	}

	public void setValidateInstance(boolean validateInstance) {
	}
}
