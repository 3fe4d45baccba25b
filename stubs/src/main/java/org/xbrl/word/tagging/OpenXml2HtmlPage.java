// Stand-in for org.xbrl.word.tagging.OpenXml2HtmlPage, a class of a library no registry serves; called members only.
package org.xbrl.word.tagging;

import org.xbrl.word.common.ServerContext;
import org.xbrl.word.report.ReportAttachment;
import org.xbrl.word.report.ValidateResult;
import org.xbrl.word.template.mapping.DocumentMapping;
import org.xbrl.word.utils.WordInputSource;

/**
 * Converts a Word report into HTML pages. Plain stand-in: the settings are not kept (nothing reads them back); no conversion engine,
 * so toHtmlPages writes nothing and gives false.
 */
public class OpenXml2HtmlPage {
	public void setSinglePage(boolean singlePage, String singlePageName, ReportAttachment attachment,
			String imageUrl) {
	}

	public void setNormalMapping(DocumentMapping normalMapping) {
	}

	public void setValidateResult(ValidateResult validateResult) {
	}

	public void setWordHtmlCss(String wordHtmlCss) {
	}

	public void setWordHtmlJs(String wordHtmlJs) {
	}

	/** Plain stand-in: no pages are written; false. */
	public boolean toHtmlPages(ServerContext context, WordInputSource source, String htmlPath) {
		return false;
	}
}
