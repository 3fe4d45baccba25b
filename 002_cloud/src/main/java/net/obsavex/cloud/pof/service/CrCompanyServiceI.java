package net.obsavex.cloud.pof.service;

import net.obsavex.cloud.word.model.report.CrCompany;
import net.obsavex.cloud.word.service.BaseServiceI;

/**
 * 操盘单位   Service接口
 */
public interface CrCompanyServiceI extends BaseServiceI<CrCompany>{
}
