// Stand-in for org.xbrl.word.tagging.OpenXml2HtmlPage, a class of a library no registry serves; called members only.
package org.xbrl.word.tagging;

import org.xbrl.word.common.ServerContext;
import org.xbrl.word.report.ReportAttachment;
import org.xbrl.word.report.ValidateResult;
import org.xbrl.word.template.mapping.DocumentMapping;
import org.xbrl.word.utils.WordInputSource;

/**
 * Converts a Word report into HTML pages. Plain stand-in: keeps the settings; no conversion engine,
 * so toHtmlPages writes nothing and gives false.
 */
public class OpenXml2HtmlPage {
	private boolean singlePage;
	private String singlePageName;
	private ReportAttachment attachment;
	private String imageUrl;
	private DocumentMapping normalMapping;
	private ValidateResult validateResult;
	private String wordHtmlCss;
	private String wordHtmlJs;

	public void setSinglePage(boolean singlePage, String singlePageName, ReportAttachment attachment,
			String imageUrl) {
		this.singlePage = singlePage;
		this.singlePageName = singlePageName;
		this.attachment = attachment;
		this.imageUrl = imageUrl;
	}

	public void setNormalMapping(DocumentMapping normalMapping) {
		this.normalMapping = normalMapping;
	}

	public void setValidateResult(ValidateResult validateResult) {
		this.validateResult = validateResult;
	}

	public void setWordHtmlCss(String wordHtmlCss) {
		this.wordHtmlCss = wordHtmlCss;
	}

	public void setWordHtmlJs(String wordHtmlJs) {
		this.wordHtmlJs = wordHtmlJs;
	}

	/** Plain stand-in: no pages are written; false. */
	public boolean toHtmlPages(ServerContext context, WordInputSource source, String htmlPath) {
		return false;
	}
}
