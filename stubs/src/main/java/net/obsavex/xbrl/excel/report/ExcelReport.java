// Stand-in for net.obsavex.xbrl.excel.report.ExcelReport, a class of a library no registry serves; called members only.
package net.obsavex.xbrl.excel.report;

public class ExcelReport {
}
