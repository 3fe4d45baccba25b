// Stand-in for the maker's org.xbrl.word.report.AttachedFile (library not served by any registry):
// files of one attachment type (alt code) of a report; plain: nothing reads them back, so they are not kept.
package org.xbrl.word.report;

public class AttachedFile {
	public void setAltCode(String altCode) {
	}

	public void addFile(String fileName) {
	}
}
