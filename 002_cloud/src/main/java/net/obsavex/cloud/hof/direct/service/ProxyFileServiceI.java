/*
 * Declares proxy-side operations on CrReportDirect records: save and create a report, save and
 * upload one, query an upload and save a processing result, using the client's parameter types.
 */
package net.obsavex.cloud.hof.direct.service;

import net.obsavex.cloud.direct.client.service.CreateParams;
import net.obsavex.cloud.direct.client.service.UploadParams;
import net.obsavex.cloud.hof.direct.model.CrReportDirect;
import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.cloud.word.service.BaseServiceI;

public interface ProxyFileServiceI extends BaseServiceI<CrReportDirect> {
	CrReport saveAndCreateReport(CreateParams service);

	boolean saveAndUploadReport(UploadParams service);

	boolean queryUpload(UploadParams req);

	boolean saveProcessResult(UploadParams service);
}
