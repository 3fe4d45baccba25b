/*
 * Looks up a company info record by its neeqCode through the injected DAO's getByHql.
 */
package net.obsavex.cloud.word.service.report.impl;

import java.util.HashMap;
import java.util.Map;

import net.obsavex.cloud.word.dao.base.BaseDaoI;
import net.obsavex.cloud.word.model.report.CrCompanyInfo;
import net.obsavex.cloud.word.service.impl.BaseServiceImpl;
import net.obsavex.cloud.word.service.report.CrCompanyInfoServiceI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * ClassName: CrCompanyInfoServiceImpl 
 * @Description: 公司信息管理 
 */
@Service
public class CrCompanyInfoServiceImpl extends BaseServiceImpl<CrCompanyInfo> implements CrCompanyInfoServiceI {
  @Autowired
  private BaseDaoI<CrCompanyInfo> companyInfoDao;

  @Override
  public CrCompanyInfo getCrCompanyInfoByNeeqCode(String neeqCode) {
    String hql = "from CrCompanyInfo where neeqCode=:neeqCode";
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("neeqCode", neeqCode);
    // getByHql returns a single entity for the given code.
    return companyInfoDao.getByHql(hql, params);
  }
}
