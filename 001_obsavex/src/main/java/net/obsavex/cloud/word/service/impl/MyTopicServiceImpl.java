/*
 * Finds the current user's topics with a given title through the generic DAO, binding owner and
 * title as named HQL parameters.
 */
package net.obsavex.cloud.word.service.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obsavex.cloud.word.dao.base.BaseDaoI;
import net.obsavex.cloud.word.model.xdb.Xdb2MyTopic;
import net.obsavex.cloud.word.service.MyTopicServiceI;

import org.apache.commons.lang.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MyTopicServiceImpl extends BaseServiceImpl<Xdb2MyTopic> implements MyTopicServiceI {
	@Autowired
	private BaseDaoI<Xdb2MyTopic> topicDao;

	@Override
	public List<Xdb2MyTopic> getMyTopicByTitle(String title) {
		// A null or empty title returns null, not an empty list.
		if(StringUtils.isEmpty(title)) return null;
		
		StringBuffer hql = new StringBuffer("from Xdb2MyTopic where owner=:owner and title=:title");
		Map<String, Object> params = new HashMap<String, Object>();
		
		// With no logged-in principal the owner is "", so only rows with an empty owner can match.
		String owner = "";
		if(SecurityUtils.getSubject() != null && SecurityUtils.getSubject().getPrincipal() != null)
			owner = SecurityUtils.getSubject().getPrincipal().toString();
		params.put("owner", owner);
		params.put("title", title);
		
		return topicDao.find(hql.toString(),params);
	}
}
