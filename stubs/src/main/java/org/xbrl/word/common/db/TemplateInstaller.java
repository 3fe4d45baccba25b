// Stand-in for the maker's org.xbrl.word.common.db.TemplateInstaller (library not served by any registry): installs
// report templates; the repository keeps the one the server is given.
package org.xbrl.word.common.db;

public interface TemplateInstaller {
}
