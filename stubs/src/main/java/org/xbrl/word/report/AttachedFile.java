// Stand-in for the maker's org.xbrl.word.report.AttachedFile (library not served by any registry):
// files of one attachment type (alt code) of a report; plain holder.
package org.xbrl.word.report;

import java.util.ArrayList;
import java.util.List;

public class AttachedFile {
	private String altCode;
	private final List<String> files = new ArrayList<String>();

	public void setAltCode(String altCode) {
		this.altCode = altCode;
	}

	public void addFile(String fileName) {
		files.add(fileName);
	}
}
