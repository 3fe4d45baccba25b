// Stand-in for net.obsavex.xbrl.excel.report.WorkbookFile, a class of a library no registry serves; called members only.
package net.obsavex.xbrl.excel.report;

import net.obsavex.xbrl.excel.spreadjs.SpreadWorkbook;
import net.obsavex.xbrl.excel.template.XmtTemplate;
import net.obsavex.xbrl.excel.template.mapping.WorkbookMapping;

public class WorkbookFile {
	private String fileName;
	private WorkbookMapping mapping;
	private XmtTemplate template;
	private SpreadWorkbook workbook;

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setMapping(WorkbookMapping mapping) {
		this.mapping = mapping;
	}

	public void setTemplate(XmtTemplate template) {
		this.template = template;
	}

	public void setWorkbook(SpreadWorkbook workbook) {
		this.workbook = workbook;
	}
}
