/*
 * Loads every CrCompanyInfo row through the injected DAO and indexes it by id in a new HashMap.
 * The id is lower-cased, upper-cased or left unchanged depending on the call. Each call re-runs
 * the full query, so nothing is cached between calls.
 */
package net.obsavex.cloud.pof.service.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obsavex.cloud.pof.service.CrCompanyInfoServiceI;
import net.obsavex.cloud.word.dao.base.BaseDaoI;
import net.obsavex.cloud.word.model.report.CrCompanyInfo;
import net.obsavex.cloud.word.service.impl.BaseServiceImpl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 操盘单位信息 ServiceImpl
 */
@Service("pofCrCompanyInfoServiceImpl")
public class CrCompanyInfoServiceImpl extends BaseServiceImpl<CrCompanyInfo> implements CrCompanyInfoServiceI{
	
	
	@Autowired
	private BaseDaoI<CrCompanyInfo> baseDao;

	
	@Override
	public Map<String,CrCompanyInfo> getAll() {
		Map<String,CrCompanyInfo> result = new HashMap<String,CrCompanyInfo>();
		List<CrCompanyInfo> list = baseDao.find("from CrCompanyInfo");
		// Ids that differ only in case share one key, and the row that comes later in the list
		// replaces the earlier one.
		for(CrCompanyInfo s :  list) {
			result.put(s.getId().toLowerCase(), s);
		}
		
		return result;
	}

	@Override
	public Map<String, CrCompanyInfo> getAll(Boolean upperCase) {
		Map<String,CrCompanyInfo> result = new HashMap<String,CrCompanyInfo>();
		List<CrCompanyInfo> list = baseDao.find("from CrCompanyInfo");
		// With the id "Ab1", null keeps the key "Ab1", TRUE gives "AB1" and FALSE gives "ab1".
		if (upperCase==null) {
			for(CrCompanyInfo s :  list) {
				result.put(s.getId(), s);
			}
		} else {
			boolean upper = upperCase.booleanValue();
			for(CrCompanyInfo s :  list) {
				result.put(upper?s.getId().toUpperCase():s.getId().toLowerCase(), s);
			}
		}
		return result;
	}
}
