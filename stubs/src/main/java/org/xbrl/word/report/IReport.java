// Stand-in for the maker's org.xbrl.word.report.IReport (library not served by any registry):
// the report a processing context works on; the project's HtmlReport implements it. No member is called through it.
package org.xbrl.word.report;

public interface IReport {
}
