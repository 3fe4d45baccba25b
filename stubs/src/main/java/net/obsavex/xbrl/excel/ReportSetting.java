// Stand-in for net.obsavex.xbrl.excel.ReportSetting, a class of a library no registry serves; called members only.
package net.obsavex.xbrl.excel;

public class ReportSetting {
}
