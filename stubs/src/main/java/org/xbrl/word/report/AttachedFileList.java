// Stand-in for the maker's org.xbrl.word.report.AttachedFileList (library not served by any registry):
// the attachments of a report under a root path; plain: nothing reads them back, so they are not kept.
package org.xbrl.word.report;

public class AttachedFileList {
	public AttachedFileList(String rootPath) {
	}

	public void addFile(AttachedFile file) {
	}
}
