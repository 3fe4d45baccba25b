// Stand-in for the maker's org.xbrl.word.report.XbrlBuildListener (library not served by any registry):
// called by a Word build before and after it fills the instance; implemented by the project's HtmlReport listener.
package org.xbrl.word.report;

public interface XbrlBuildListener {

	void beforeBuild(IBuilder builder);

	void afterBuild(IBuilder builder);
}
