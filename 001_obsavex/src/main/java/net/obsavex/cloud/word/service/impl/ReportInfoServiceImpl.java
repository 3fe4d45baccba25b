package net.obsavex.cloud.word.service.impl;

import net.obsavex.cloud.word.model.xdb.Xdb2ReportInfo;

import org.springframework.stereotype.Service;

/**
 * ReportInfo service
 */
@Service("reportInfoServiceImpl")
public class ReportInfoServiceImpl extends ReportInfoServiceAbstractImpl<Xdb2ReportInfo>
{
	
}
