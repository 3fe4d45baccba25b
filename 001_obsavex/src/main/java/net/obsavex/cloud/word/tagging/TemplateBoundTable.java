/*
 * Wraps a Word table together with the template tables bound to it, and uses equals to keep that
 * list free of duplicates. toString returns the table's inner text.
 */
package net.obsavex.cloud.word.tagging;

import java.util.ArrayList;
import java.util.List;

import org.xbrl.word.tagging.WdTable;

/**
 * Word表格及其关联的模板表。
 */
class TemplateBoundTable extends BaseTable implements IWordTable {

	TemplateBoundTable(WdTable table) {
		super(table);
	}

	List<TemplateTable> templateTables = new ArrayList<TemplateTable>();
	List<BindingTable> bindingTables;

	void addTemplateTable(TemplateTable tt) {
		if (!templateTables.contains(tt))
			templateTables.add(tt);
	}

	@Override
	public String toString() {
		return this.getTable().getInnerText();
	}
}
