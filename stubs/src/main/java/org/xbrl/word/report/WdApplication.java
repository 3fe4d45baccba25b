// Stand-in for the maker's org.xbrl.word.report.WdApplication (library not served by any registry):
// the Word application context of a build; the callers only create and hold it, no member is called.
package org.xbrl.word.report;

public class WdApplication {
}
