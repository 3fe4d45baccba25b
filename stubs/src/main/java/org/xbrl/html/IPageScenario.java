// Stand-in for the maker's org.xbrl.html.IPageScenario (library not served by any registry):
// the scenario of a page, implemented by the project's PageScenario; no member is called through it.
package org.xbrl.html;

public interface IPageScenario {
}
