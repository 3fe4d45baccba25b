// Stand-in for the maker's org.xbrl.word.report.WordBuilder (library not served by any registry):
// builds a Word document from an instance; plain: keeps what callers set and read back, the build itself
// writes nothing.
package org.xbrl.word.report;

import java.util.HashMap;
import java.util.Map;

import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlUrlResolver;
import org.xbrl.word.common.ServerContext;
import org.xbrl.word.template.ConfigConnection;

import system.io.FastByteArrayOutputStream;

public class WordBuilder {
	private Map<String, Object> dbQueryParams = new HashMap<String, Object>();
	private XbrlStorage storage;

	public WordBuilder(WordReport report, XbrlInstance instance) {
	}

	/** Plain stand-in: the document is not filled or written. */
	public void build(String outputFile, DocumentFile document) {
	}

	/** Same as build. */
	public void Build(String outputFile, DocumentFile document) {
		build(outputFile, document);
	}

	/** Plain stand-in: the summary document is not filled or written. */
	public void BuildSummary(String outputFile, DocumentFile document) {
	}

	public void setXmlUrlResolver(XbrlUrlResolver xmlUrlResolver) {
	}

	public void setAttachedFiles(AttachedFileList attachedFiles) {
	}

	public void setListener(XbrlBuildListener listener) {
	}

	public void setBuildOptions(BuildOptions buildOptions) {
	}

	public void setSavePackageAfterBuilder(boolean savePackageAfterBuilder) {
	}

	public void setResultStream(FastByteArrayOutputStream resultStream) {
	}

	public Map<String, Object> getDbQueryParams() {
		return dbQueryParams;
	}

	public void setDbQueryParams(Map<String, Object> dbQueryParams) {
		this.dbQueryParams = dbQueryParams;
	}

	public void setConfigInfo(Map<String, ConfigConnection> configInfo) {
	}

	public void setCurrentConn(ConfigConnection currentConn) {
	}

	public void setServerContext(ServerContext serverContext) {
	}

	public XbrlStorage getStorage() {
		return storage;
	}

	public void setStorage(XbrlStorage storage) {
		this.storage = storage;
	}
}
