// Stand-in for net.obsavex.xbrl.excel.report.WorkbookFile, a class of a library no registry serves; called members only.
package net.obsavex.xbrl.excel.report;

import net.obsavex.xbrl.excel.spreadjs.SpreadWorkbook;
import net.obsavex.xbrl.excel.template.XmtTemplate;
import net.obsavex.xbrl.excel.template.mapping.WorkbookMapping;

public class WorkbookFile {
	public void setFileName(String fileName) {
	}

	public void setMapping(WorkbookMapping mapping) {
	}

	public void setTemplate(XmtTemplate template) {
	}

	public void setWorkbook(SpreadWorkbook workbook) {
	}
}
