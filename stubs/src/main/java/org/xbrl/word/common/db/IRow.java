// Stand-in for the maker's org.xbrl.word.common.db.IRow (library not served by any registry): a row the repository can
// publish to a table file; its bean properties of plain types are the columns.
package org.xbrl.word.common.db;

public interface IRow {
}
