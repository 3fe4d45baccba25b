/*
 * Root parameter level built from a query request's default parameters, keeping the request for
 * later use.
 */
package net.obsavex.cloud.word.query.impl;

import net.obsavex.cloud.word.query.IndexQueryRequest;

class PeriodContext extends IndexParamMerger {
	final IndexQueryRequest request;
	
	PeriodContext(IndexQueryRequest params)
	{
		super(params.getDefaultParams());
		this.request = params;
	}
}
