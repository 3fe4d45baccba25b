package net.obsavex.cloud.direct.server.service;

import net.obsavex.cloud.direct.protocol.DirectFileRequest;
import net.obsavex.cloud.direct.protocol.DirectFileResponse;
import net.obsavex.cloud.direct.server.processor.ProcessContext;

/**
 * 直报数据入库服务
 * 
 *
 */

public interface ServerDirectServiceI {

	/**
	 * 获取产品报告信息，并通知前置服务器进行数据校验
	 * 
	 * @param request
	 * @param context
	 * @return
	 */
	public DirectFileResponse saveOrUpdateReport(DirectFileRequest request, ProcessContext context);

}
