/*
 * Data service for query info records that narrows save and getById to the QueryInfo type and adds
 * a call returning all records.
 */
package net.obsavex.cloud.word.service;

import java.io.Serializable;
import java.util.List;

import net.obsavex.cloud.word.model.info.QueryInfo;

public interface QueryInfoService extends BaseServiceI<QueryInfo> {
	@Override
	public Serializable save(QueryInfo info);

	@Override
	public QueryInfo getById(Serializable id);

	public List<QueryInfo> getAllInfos();
}
