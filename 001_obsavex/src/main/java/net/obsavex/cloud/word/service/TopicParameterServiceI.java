/*
 * Declares the service for Xdb2TopicParameter records and adds nothing to the inherited
 * BaseServiceI operations.
 */
package net.obsavex.cloud.word.service;

import net.obsavex.cloud.word.model.xdb.Xdb2TopicParameter;

public interface TopicParameterServiceI extends BaseServiceI<Xdb2TopicParameter> {
}
