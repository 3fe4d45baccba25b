// Stand-in for the maker's org.xbrl.word.report.ReportAttachment (library not served by any registry):
// attachment file lists of a report by type name; plain holder.
package org.xbrl.word.report;

import java.util.LinkedHashMap;
import java.util.Map;

public class ReportAttachment {
	private final Map<String, String> files = new LinkedHashMap<String, String>();

	/** Keeps the files of a type; a later call for the same type replaces them. */
	public void addFile(String typeName, String fileNames) {
		files.put(typeName, fileNames);
	}
}
