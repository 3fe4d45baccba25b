package net.obsavex.cloud.pof.service.impl;

import net.obsavex.cloud.pof.service.CrCompanyServiceI;
import net.obsavex.cloud.word.model.report.CrCompany;
import net.obsavex.cloud.word.service.impl.BaseServiceImpl;

import org.springframework.stereotype.Service;

/**
 * 操盘单位  ServiceImpl
 */
@Service("pofCrCompanyServiceImpl")
public class CrCompanyServiceImpl extends BaseServiceImpl<CrCompany> implements CrCompanyServiceI{
	
}
