/*
 * Specialised adaptor for the CFA regulator code; getAdaptor picks it when that code is resolved.
 * On top of the base history saving, it stores each response as JSON beside the report's data and
 * then persists the report.
 */
package net.obsavex.cloud.direct.clients.regulator;

import java.io.IOException;

import net.obsavex.cloud.direct.protocol.DirectFileResponse;
import net.obsavex.cloud.server.ServiceHolder;
import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.cloud.word.util.ReportUtil;

import system.io.IOHelper;
import system.io.Path;
import system.lang.CLRString;

public class CfaAdaptor extends RegulatorAdaptor {

    protected CfaAdaptor(ServiceHolder holder) {
        super(holder);
    }

    public static void main(String[] args) {

    }

    /**
     * The base class saves the history first. The direct.json file is then overwritten with the
     * latest response. If that write fails, the error is only printed, and the report is still
     * saved.
     */
    @Override
    public void saveResponse(DirectFileResponse response, int directIoCode) {
        super.saveResponse(response,directIoCode);
        CrReport report =  getReport();
        if (report != null) {
            try {
                String json = response.toJson();
                String directResultFilePath = Path.combine(ReportUtil.getDataPath(report), "direct.json");
                IOHelper.saveAsFile(json.getBytes(CLRString.UTF8), directResultFilePath);
            } catch (IOException e) {
                e.printStackTrace();
            }
            holder.getReportService().saveOrUpdate(report);
        }
    }
    
}
