/*
 * Declares the service for Xdb2TopicColumn rows and adds a lookup of every column for one topic
 * id.
 */
package net.obsavex.cloud.word.service;

import java.util.List;

import net.obsavex.cloud.word.model.xdb.Xdb2TopicColumn;

public interface TopicColumnServiceI extends BaseServiceI<Xdb2TopicColumn> {
  List<Xdb2TopicColumn> getByTopicId(String topicId);
}
