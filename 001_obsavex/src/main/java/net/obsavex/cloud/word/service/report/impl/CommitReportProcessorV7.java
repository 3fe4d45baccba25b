/*
 * Subprocessor bound to an HtmlReportProcessor owner through the base constructor; its build
 * method returns null for any request, so it yields no response object.
 */
package net.obsavex.cloud.word.service.report.impl;

import org.apache.log4j.Logger;
import org.xbrl.word.common.Response;

public class CommitReportProcessorV7 extends HtmlReportSubProcessor {

	private static final Logger logger = Logger.getLogger(CommitReportProcessorV7.class);
	public CommitReportProcessorV7(HtmlReportProcessor owner) {
		super(owner);
	}

	@Override
	public Response build(HtmlProcessRequest request) throws Exception {
		
		return null;
	}

}
