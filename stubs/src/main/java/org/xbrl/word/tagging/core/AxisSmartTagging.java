// Stand-in for org.xbrl.word.tagging.core.AxisSmartTagging, a class of a library no registry serves; called members only.
package org.xbrl.word.tagging.core;

import org.xbrl.word.common.ServerContext;
import org.xbrl.word.report.ReportSetting;
import org.xbrl.word.tagging.WordDocument;
import org.xml.sax.InputSource;

/**
 * Tags a Word report against a template document by its axes. Plain stand-in: no tagging engine;
 * doTagging reports failure (false) and the tagged document is the template document given.
 */
public class AxisSmartTagging {
	private WordDocument templateDocument;

	public AxisSmartTagging(ServerContext context) {
	}

	public void setTaggingOptions(TaggingOptions taggingOptions) {
	}

	public void setTemplateDocument(WordDocument templateDocument) {
		this.templateDocument = templateDocument;
	}

	/** The tagged document; the template document given, as no tagging is done here. */
	public WordDocument getWordDocument() {
		return this.templateDocument;
	}

	/** Plain stand-in: no tagging is done; false. */
	public boolean doTagging(ReportSetting reportSetting, InputSource report, boolean isTemplate) {
		return false;
	}
}
