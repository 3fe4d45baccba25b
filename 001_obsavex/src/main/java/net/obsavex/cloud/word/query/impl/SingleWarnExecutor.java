/*
 * Custom index executor that only passes the query processor on to CustomIndexExecutor.
 */
package net.obsavex.cloud.word.query.impl;

import net.obsavex.cloud.word.query.engine.QueryProcessorImpl;

/**
 * 自定义指标或信号的执行器
 * 
 */
public class SingleWarnExecutor extends CustomIndexExecutor {

	public SingleWarnExecutor(QueryProcessorImpl queryProcessor)
	{
		super(queryProcessor);
	}

}
