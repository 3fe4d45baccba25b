package net.obsavex.cloud.word.service.report.impl;

import net.obsavex.cloud.word.model.report.CrReportType;
import net.obsavex.cloud.word.service.impl.BaseServiceImpl;
import net.obsavex.cloud.word.service.report.CrReportTypeServiceI;

import org.springframework.stereotype.Service;

/***********************************************************************************
 * @方法说明： 报告类型服务实现
 ***********************************************************************************/
@Service(value = "neeqReportTypeServiceImpl")
public class CrReportTypeServiceImpl extends BaseServiceImpl<CrReportType>
        implements CrReportTypeServiceI
{
}
