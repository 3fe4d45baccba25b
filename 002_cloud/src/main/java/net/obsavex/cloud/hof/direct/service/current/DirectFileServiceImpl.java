/*
 * Implements the client's direct-file contract with fixed answers: createReport, uploadReport and
 * queryUpload each return false for any params, without reading the params or contacting a remote
 * host.
 */
package net.obsavex.cloud.hof.direct.service.current;

import net.obsavex.cloud.direct.client.service.CreateParams;
import net.obsavex.cloud.direct.client.service.DirectFileServiceI;
import net.obsavex.cloud.direct.client.service.UploadParams;

public class DirectFileServiceImpl implements DirectFileServiceI {
	@Override
	public boolean createReport(CreateParams params) {
		return false;
	}

	@Override
	public boolean uploadReport(UploadParams params) {
		return false;
	}

	@Override
	public boolean queryUpload(UploadParams params) {
		return false;
	}
}
