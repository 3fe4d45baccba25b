package net.obsavex.cloud.word.service.report.impl;

import net.obsavex.cloud.word.model.report.CrReportPwd;
import net.obsavex.cloud.word.service.impl.BaseServiceImpl;
import net.obsavex.cloud.word.service.report.CrReportPwdServiceI;

import org.springframework.stereotype.Service;

/***********************************************************************************
 * @方法说明： 报告密码服务实现
 ***********************************************************************************/
@Service(value = "neeqReportPwdServiceImpl")
public class CrReportPwdServiceImpl extends BaseServiceImpl<CrReportPwd>
        implements CrReportPwdServiceI
{

}
