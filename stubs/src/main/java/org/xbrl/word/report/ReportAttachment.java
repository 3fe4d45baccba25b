// Stand-in for the maker's org.xbrl.word.report.ReportAttachment (library not served by any registry):
// attachment file lists of a report by type name; plain: nothing reads them back, so they are not kept.
package org.xbrl.word.report;

public class ReportAttachment {
	public void addFile(String typeName, String fileNames) {
	}
}
