/*
 * Service contract for creating, uploading and querying reports, each returning a boolean result.
 */
package net.obsavex.cloud.direct.clients.service;

/**
 * 直报接口服务。
 */
public interface DirectFileServiceI {

	/**
	 * 创建报告。
	 */
	boolean createReport(CreateParams params);

	/**
	 * 上传报告。
	 */
	boolean uploadReport(UploadParams request);

	boolean queryUpload(UploadParams request);

}
