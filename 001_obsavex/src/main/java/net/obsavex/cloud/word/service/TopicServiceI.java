/*
 * Declares the operations that run a topic's query with a parameter map and return rows as maps,
 * either whole, within start and end bounds, or with ranking. It also declares a row count for the
 * same inputs, a request and response form of the query, and lookups of topics by name, by content
 * or by a parameter map.
 */
package net.obsavex.cloud.word.service;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;

import net.obsavex.cloud.word.model.xdb.Xdb2Topic;

import org.xbrl.word.common.protocol.QueryDataRequest;
import org.xbrl.word.common.protocol.QueryDataResponse;

public interface TopicServiceI extends BaseServiceI<Xdb2Topic> {
  List<Map<String, Object>> getTopicResult(Xdb2Topic xdb2Topic, Map<String, Object> map) throws Exception;

  /**
   * This overload also takes start and end int bounds, so it returns only one slice of the result.
   */
  List<Map<String, Object>> getTopicResult(Xdb2Topic xdb2Topic, Map<String, Object> map, int start, int end) throws Exception;

  /**
   * Counts over the same topic and parameter map that getTopicResult takes, and returns the count
   * as a BigInteger.
   */
  BigInteger getTopicCount(Xdb2Topic xdb2Topic, Map<String, Object> map) throws Exception;

  QueryDataResponse queryDataResult(QueryDataRequest queryDataRequest) throws Exception;

  Xdb2Topic getTopicByName(String topicName);

  List<Map<String, Object>> getTopicResult(Xdb2Topic topic, Map<String, Object> stockParam, boolean queryRank) throws Exception;

  List<Xdb2Topic> findByContent(String content);

  List<Xdb2Topic> findTopics(Map<String, Object> params);
}
