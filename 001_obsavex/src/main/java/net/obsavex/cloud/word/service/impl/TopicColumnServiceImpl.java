/*
 * Loads topic columns through an HQL query sent to the injected topicColumnDao, optionally
 * filtered by topic id and always ordered by sort.
 */
package net.obsavex.cloud.word.service.impl;

import java.util.List;

import net.obsavex.cloud.word.dao.base.BaseDaoI;
import net.obsavex.cloud.word.model.xdb.Xdb2TopicColumn;
import net.obsavex.cloud.word.service.TopicColumnServiceI;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TopicColumnServiceImpl extends BaseServiceImpl<Xdb2TopicColumn> implements TopicColumnServiceI {

  @Autowired
  private BaseDaoI<Xdb2TopicColumn> topicColumnDao;

  @Override
  public List<Xdb2TopicColumn> getByTopicId(String topicId) {
    StringBuffer hql = new StringBuffer(" from Xdb2TopicColumn ");
    // A null or empty topicId adds no filter, so every topic column is returned. Quotes are
    // doubled before the id goes into the literal.
    if (!StringUtils.isEmpty(topicId)) {
      // 转义单引号，防止 HQL 注入
      hql.append(" where topic_id='").append(topicId.replace("'", "''")).append("' ");
    }
    hql.append(" order by sort ");
    return topicColumnDao.find(hql.toString());
  }
}
