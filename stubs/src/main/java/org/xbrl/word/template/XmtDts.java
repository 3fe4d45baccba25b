// Stand-in for org.xbrl.word.template.XmtDts, a class of a library no registry serves; called members only.
package org.xbrl.word.template;

import java.util.ArrayList;
import java.util.List;

/** A DTS of the template instance: its schema files and global rules. */
public class XmtDts {
	public boolean active;

	private final List<XmtFile> files = new ArrayList<XmtFile>();
	private final List<XmtFormula> globalRules = new ArrayList<XmtFormula>();

	public XmtDts(XmtInstance instance) {
	}

	public List<XmtFile> getFiles() {
		return this.files;
	}

	/** The files whose namespace is not the XBRL dimensions one. */
	public List<XmtFile> getNonXdtFiles() {
		List<XmtFile> list = new ArrayList<XmtFile>();
		for (XmtFile f : this.files) {
			if (!"http://xbrl.org/2005/xbrldt".equals(f.namespaceURI))
				list.add(f);
		}
		return list;
	}

	public List<XmtFormula> getGlobalRules() {
		return this.globalRules;
	}

	public void setTitle(String title) {
	}

	/** The official entry schema: the first file's official location (none is set otherwise here). */
	public String getOfficeSchema() {
		for (XmtFile f : this.files) {
			if (f.officialFile != null && f.officialFile.length() > 0)
				return f.officialFile;
		}
		return null;
	}
}
