/*
 * Declares the Xdb2TopicType service: a list of types tied to one type id, and a query that takes
 * a request object and returns a result object.
 */
package net.obsavex.cloud.word.service;

import java.util.List;

import net.obsavex.cloud.word.model.xdb.Xdb2TopicType;

import org.xbrl.eureka.dto.TopicTypeQueryRequest;
import org.xbrl.eureka.dto.TopicTypeResultInfo;

public interface TopicTypeServiceI extends BaseServiceI<Xdb2TopicType> {
  List<Xdb2TopicType> getBesidesType(String typeId);

  TopicTypeResultInfo getTypeResult(TopicTypeQueryRequest request);
}
