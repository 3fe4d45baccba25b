/*
 * Saves and reads QueryInfo entities through an injected generic DAO: save returns the generated
 * identifier, getById loads by entity class and key, and getAllInfos runs an unfiltered HQL query
 * over all QueryInfo rows.
 */
package net.obsavex.cloud.word.service.impl;

import java.io.Serializable;
import java.util.List;

import net.obsavex.cloud.word.dao.base.BaseDaoI;
import net.obsavex.cloud.word.model.info.QueryInfo;
import net.obsavex.cloud.word.service.QueryInfoService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class QueryInfoServiceImpl extends BaseServiceImpl<QueryInfo> implements QueryInfoService {

	@Autowired
	private BaseDaoI<QueryInfo> baseDao;
	
	@Override
	public Serializable save(QueryInfo entity) {
		return baseDao.save(entity);
	}

	@Override
	public QueryInfo getById(Serializable id) {
		return baseDao.getById(QueryInfo.class, id);
	}

	@Override
	public List<QueryInfo> getAllInfos() {
		return baseDao.find("from QueryInfo");
	}
}
