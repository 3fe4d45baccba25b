// Stand-in for org.xbrl.word.tagging.OpenXml2Page, a class of a library no registry serves; called members only.
package org.xbrl.word.tagging;

import java.util.LinkedHashMap;
import java.util.Map;

import org.xbrl.html.PageInfo;
import org.xbrl.word.template.XmtTemplate;

/**
 * Converts a Word template into HTML pages with their outline. Plain stand-in: the settings are not
 * kept (nothing reads them back); toHtmlPages writes no page, but loads the document's outline and keeps its template.
 */
public class OpenXml2Page {
	private OutlineTree outline = new OutlineTree();
	private XmtTemplate template;
	private final Map<String, PageInfo> pageInfo = new LinkedHashMap<String, PageInfo>();

	public void setIgnoreKey(String ignoreKey) {
	}

	public void setWordHtmlJs(String wordHtmlJs) {
	}

	public void setWordHtmlCss(String wordHtmlCss) {
	}

	public void setAttachmentPage(String attachmentPage) {
	}

	public void setStandardControl(boolean standardControl) {
	}

	/** Loads the document's outline and keeps its template; no page is written. */
	public void toHtmlPages(WordDocument document, String folder, String basePath) {
		this.outline = new OutlineTree();
		this.outline.loadOutline(document);
		this.template = document.getTemplate();
	}

	public OutlineTree getOutline() {
		return this.outline;
	}

	public XmtTemplate getTemplate() {
		return this.template;
	}

	/** The pages written, by id; none here. */
	public Map<String, PageInfo> getPageInfo() {
		return this.pageInfo;
	}
}
