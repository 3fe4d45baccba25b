// Stand-in for the maker's org.xbrl.word.common.protocol.TableData (library not served by any registry): the rows of a
// data query response (column name to value), with the total row count and page count.
package org.xbrl.word.common.protocol;

import java.util.ArrayList;
import java.util.Map;

public class TableData extends ArrayList<Map<String, Object>> {
	private static final long serialVersionUID = 1L;
	private int rowCount;
	private int pageCount;

	public int getRowCount() {
		return rowCount;
	}

	public void setRowCount(int rowCount) {
		this.rowCount = rowCount;
	}

	public int getPageCount() {
		return pageCount;
	}

	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}
}
