/*
 * Declares an interface with no members for the report data export service.
 */
package net.obsavex.cloud.word.service.report.impl;

public interface ReportDataExportServiceI {
}
