// Stand-in for the maker's org.xbrl.word.report.WordReport (library not served by any registry):
// a Word report (template, setting, documents); plain holder, the validation itself is not done.
package org.xbrl.word.report;

import java.util.ArrayList;
import java.util.List;

import net.obsavex.xbrl.core.TaxonomySet;
import org.xbrl.word.template.XmtTemplate;

public class WordReport {
	private final XmtTemplate template;
	private ReportSetting reportSetting = new ReportSetting();
	private final List<DocumentFile> documents = new ArrayList<DocumentFile>();

	public WordReport(XmtTemplate template) {
		this.template = template;
	}

	public XmtTemplate getTemplate() {
		return template;
	}

	/** Never null: a report starts with an empty setting. */
	public ReportSetting getReportSetting() {
		return reportSetting;
	}

	public void setReportSetting(ReportSetting reportSetting) {
		this.reportSetting = reportSetting;
	}

	public void setTaxonomySet(TaxonomySet taxonomySet) {
	}

	public List<DocumentFile> getDocuments() {
		return documents;
	}

	/**
	 * Hands the report to the context and gives the context back. No instance is built or validated here, so the
	 * context keeps the instance and result it already had.
	 */
	public WordProcessContext validateReportAsync(WordProcessContext context) {
		context.setWordReport(this);
		return context;
	}
}
