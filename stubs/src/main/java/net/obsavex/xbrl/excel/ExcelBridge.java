// Stand-in for net.obsavex.xbrl.excel.ExcelBridge, a class of a library no registry serves; called members only.
// Plain: reading facts from an Excel report into an instance, and writing an instance into an Excel template,
// are the library's engine; fromExcel leaves the instance as it is, toExcel writes nothing, and there is no
// active workbook or builder afterwards.
package net.obsavex.xbrl.excel;

import javax.xml.transform.stream.StreamResult;

import org.apache.poi.ss.usermodel.Workbook;
import org.xml.sax.InputSource;

import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.excel.report.XbrlBuilder;

public class ExcelBridge {
	private ReportSetting reportSetting;

	public ReportSetting getReportSetting() {
		return reportSetting;
	}

	public void setReportSetting(ReportSetting reportSetting) {
		this.reportSetting = reportSetting;
	}

	public void setDefaultRelocate(Boolean defaultRelocate) {
	}

	public void setCacheXbrlBuilder(boolean cacheXbrlBuilder) {
	}

	public void fromExcel(XbrlInstance instance, InputSource excel, InputSource template) {
	}

	public void toExcel(XbrlInstance instance, String templateName, StreamResult result) {
	}

	/**
	 * None; null.
	 */
	public Workbook getActiveWorkbook() {
		return null;
	}

	/**
	 * None; null.
	 */
	public XbrlBuilder getXbrlBuilder() {
		return null;
	}
}
