/*
 * Looks up XdbDtsInfo records through the inherited find method, using named-parameter HQL queries
 * on either the dtsKey or the dtsId property.
 */
package net.obsavex.cloud.word.service.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obsavex.cloud.word.model.xdb.XdbDtsInfo;
import net.obsavex.cloud.word.service.DtsInfoServiceI;

import org.springframework.stereotype.Service;

@Service
public class DtsInfoServiceImpl extends BaseServiceImpl<XdbDtsInfo> implements DtsInfoServiceI {

	@Override
	public List<XdbDtsInfo>  findByDtsKey(String dtsKey){
		StringBuffer hql = new StringBuffer("from XdbDtsInfo where dtsKey = :dtsKey");
		Map<String,Object> params = new HashMap<>();
		params.put("dtsKey",dtsKey);
		// The parameter name in the map must match the ":dtsKey" placeholder in the query, or the
		// query cannot be bound.
		return super.find(hql.toString(),params);
	}

	@Override
	public List<XdbDtsInfo>  findById(String id){
		// The method takes an id, but the query matches it against the dtsId property, so the
		// result is a list that may be empty.
		StringBuffer hql = new StringBuffer("from XdbDtsInfo where dtsId = :id");
		Map<String,Object> params = new HashMap<>();
		params.put("id",id);
		return super.find(hql.toString(),params);
	}
}
