// Stand-in for the maker's org.xbrl.word.report.AttachedFileList (library not served by any registry):
// the attachments of a report under a root path; plain holder.
package org.xbrl.word.report;

import java.util.ArrayList;
import java.util.List;

public class AttachedFileList {
	private final String rootPath;
	private final List<AttachedFile> files = new ArrayList<AttachedFile>();

	public AttachedFileList(String rootPath) {
		this.rootPath = rootPath;
	}

	public void addFile(AttachedFile file) {
		files.add(file);
	}
}
