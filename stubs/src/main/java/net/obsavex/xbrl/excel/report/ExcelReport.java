// Stand-in for net.obsavex.xbrl.excel.report.ExcelReport, a class of a library no registry serves; called members only.
// Plain: writing the workbooks' mapped cells into an instance is the library's engine; saveAsXbrl adds nothing.
package net.obsavex.xbrl.excel.report;

import java.util.ArrayList;
import java.util.List;

import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.excel.ReportSetting;
import net.obsavex.xbrl.excel.template.XmtTemplate;

public class ExcelReport {
	private final List<WorkbookFile> workbooks = new ArrayList<WorkbookFile>();

	public ExcelReport(XmtTemplate template) {
	}

	public void setReportSetting(ReportSetting reportSetting) {
	}

	/**
	 * The live list of workbooks.
	 */
	public List<WorkbookFile> getWorkbooks() {
		return workbooks;
	}

	public void saveAsXbrl(boolean validate, XbrlInstance instance) {
	}
}
