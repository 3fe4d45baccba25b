/*
 * Adds to the generic schedule service a lookup by DiscDate between start and end values passed as
 * strings.
 */
package net.obsavex.cloud.word.service.report;

import java.util.List;

import net.obsavex.cloud.word.model.report.CrReportSchedule;
import net.obsavex.cloud.word.service.BaseServiceI;

public interface CrReportScheduleServiceI extends BaseServiceI<CrReportSchedule> {

    List<CrReportSchedule> findReportScheduleByDiscDate(String start, String end);
}
