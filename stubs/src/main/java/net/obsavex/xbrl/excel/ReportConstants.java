// Stand-in for net.obsavex.xbrl.excel.ReportConstants, a class of a library no registry serves; called members only.
package net.obsavex.xbrl.excel;

public class ReportConstants {
}
