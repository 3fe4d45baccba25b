/*
 * Read access to a report's type, XBRL instance and end date as text.
 */
package net.obsavex.cloud.direct.protocol;

import net.obsavex.xbrl.core.XbrlInstance;

public interface ReportInfo {

  String getReportType();

  XbrlInstance getXbrlInstance();

  String getReportEndDate();

}
