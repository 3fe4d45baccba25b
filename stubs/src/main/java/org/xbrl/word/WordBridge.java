// Stand-in for the maker's org.xbrl.word.WordBridge (library not served by any registry):
// turns a Word file into an instance package; plain: the document is not read, the context is given back with
// an empty package to save.
package org.xbrl.word;

import org.xbrl.word.common.util.InputFile;
import org.xbrl.word.report.ReportSetting;
import org.xbrl.word.report.WordProcessContext;
import org.xbrl.word.report.XbrlStorage;

public class WordBridge {
	private final ReportSetting reportSetting = new ReportSetting();

	/** Gives the context back; a context without a package gets an empty one. */
	public WordProcessContext fromWord(InputFile input, WordProcessContext context) {
		if (context.getStorage() == null) {
			context.setStorage(XbrlStorage.createStorage(0, "http://zip.local/"));
		}
		return context;
	}

	/** The setting of the last conversion; never null. */
	public ReportSetting getReportSetting() {
		return reportSetting;
	}
}
