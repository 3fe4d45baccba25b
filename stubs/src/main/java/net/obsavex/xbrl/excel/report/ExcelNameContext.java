// Stand-in for net.obsavex.xbrl.excel.report.ExcelNameContext, a class of a library no registry serves; called members only.
package net.obsavex.xbrl.excel.report;

public class ExcelNameContext {
}
