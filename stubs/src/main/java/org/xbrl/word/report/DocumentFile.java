// Stand-in for the maker's org.xbrl.word.report.DocumentFile (library not served by any registry):
// one Word document of a report; plain holder of the document (template, mapping and taxonomy are not read back,
// so not kept).
package org.xbrl.word.report;

import net.obsavex.xbrl.core.TaxonomySet;
import org.xbrl.word.tagging.WordDocument;
import org.xbrl.word.template.XmtTemplate;
import org.xbrl.word.template.mapping.DocumentMapping;

public class DocumentFile {
	private WordDocument document;

	public DocumentFile() {
	}

	public DocumentFile(String fileName) {
	}

	public void setFileName(String fileName) {
	}

	public WordDocument getDocument() {
		return document;
	}

	public void setDocument(WordDocument document) {
		this.document = document;
	}

	public void setTemplate(XmtTemplate template) {
	}

	public void setMapping(DocumentMapping mapping) {
	}

	public void setTaxonomySet(TaxonomySet taxonomySet) {
	}
}
