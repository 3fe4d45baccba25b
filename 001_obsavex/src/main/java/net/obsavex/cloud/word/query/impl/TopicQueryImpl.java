/*
 * Takes a query processor without keeping it and answers every topic query request with null.
 */
package net.obsavex.cloud.word.query.impl;

import net.obsavex.cloud.word.query.QueryResponse;
import net.obsavex.cloud.word.query.TopicQueryRequest;
import net.obsavex.cloud.word.query.engine.QueryProcessorImpl;

public class TopicQueryImpl {
	public TopicQueryImpl(QueryProcessorImpl processor){
		
	}
	
	public QueryResponse execute(TopicQueryRequest params){
		return null;
	}
}
