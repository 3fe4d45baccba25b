/*
 * Data service for user topic records that adds lookup of topics by title.
 */
package net.obsavex.cloud.word.service;

import java.util.List;

import net.obsavex.cloud.word.model.xdb.Xdb2MyTopic;

public interface MyTopicServiceI extends BaseServiceI<Xdb2MyTopic> {
	public List<Xdb2MyTopic> getMyTopicByTitle(final String title);
}
