/*
 * Monitor action that asks one QueryCache to evict its expired elements on each run. It reports
 * its interval through getPeriod.
 */
package net.obsavex.cloud.word.query.engine.cache;

import net.obsavex.xbrl.core.LogWatch;

import org.xbrl.word.common.moniter.MonitorAction;

/**
 * ehCache守护线程。此任务默认每分钟扫描ehCache，清除过期元素。
 * 
 */
public class XdbCacheTimeoutTask implements MonitorAction{
	
	private QueryCache cache; //ehCache实现
	private long period; //清理周期（毫秒）
	
	public XdbCacheTimeoutTask(QueryCache cache){
		this.cache = cache;
		period = 60000;
	}
	
	/* (non-Javadoc)
	 * @see org.xbrl.word.common.moniter.MonitorAction#getPeriod()
	 */
	@Override
	public long getPeriod(){
		return period;
	}
	
	public void setPeriod(long value){
		// Zero or negative values fall back to the default, so setPeriod(0) gives 60000 ms.
		if (value<1)
			value=60000;
		period = value;
	}

	/* (non-Javadoc)
	 * @see org.xbrl.word.common.moniter.MonitorAction#run()
	 */
	@Override
	public void run(){
		if (cache==null)
			return;
		try{
			cache.evictExpiredElements();
		}catch(Throwable e){
			e.printStackTrace();
			LogWatch.error("QueryCache Timeout: " + e);
		}
	}
}
