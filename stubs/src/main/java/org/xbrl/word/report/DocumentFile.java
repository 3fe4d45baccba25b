// Stand-in for the maker's org.xbrl.word.report.DocumentFile (library not served by any registry):
// one Word document of a report with its template, mapping and taxonomy; plain holder.
package org.xbrl.word.report;

import net.obsavex.xbrl.core.TaxonomySet;
import org.xbrl.word.tagging.WordDocument;
import org.xbrl.word.template.XmtTemplate;
import org.xbrl.word.template.mapping.DocumentMapping;

public class DocumentFile {
	private String fileName;
	private WordDocument document;
	private XmtTemplate template;
	private DocumentMapping mapping;
	private TaxonomySet taxonomySet;

	public DocumentFile() {
	}

	public DocumentFile(String fileName) {
		this.fileName = fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public WordDocument getDocument() {
		return document;
	}

	public void setDocument(WordDocument document) {
		this.document = document;
	}

	public void setTemplate(XmtTemplate template) {
		this.template = template;
	}

	public void setMapping(DocumentMapping mapping) {
		this.mapping = mapping;
	}

	public void setTaxonomySet(TaxonomySet taxonomySet) {
		this.taxonomySet = taxonomySet;
	}
}
