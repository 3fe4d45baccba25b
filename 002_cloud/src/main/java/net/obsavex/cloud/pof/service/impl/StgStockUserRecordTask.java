/*
 * Drains the Redis investor-record queue. Each JSON string popped from the right end is parsed
 * into a record and passed to the record service. Restoring is handed entirely to the same
 * service.
 */
package net.obsavex.cloud.pof.service.impl;

import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import net.obsavex.cloud.pof.model.StgStockUserRecord;
import net.obsavex.cloud.pof.service.StgStockUserRecordServiceI;
import net.obsavex.cloud.redis.RedisConstants;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.ListOperations;
import org.springframework.stereotype.Service;
import org.xbrl.word.utils.JSonHelper;

/**
 * 执行投资者变动记录相关的任务.
 */
@Service
public class StgStockUserRecordTask {
	Logger log = Logger.getLogger(StgStockUserRecordTask.class);
	@Autowired
	private StgStockUserRecordServiceI stgStockUserRecordService;

	@Resource(name = "redisTemplate")
	private ListOperations<String, String> recordQueue;

	public void processInvestorRecord() {
		// Counts consecutive empty pops. It is reset to zero whenever a record arrives.
		int count = 0;
		// 保存投资者变动记录
		while (true) {
			// 连续超过5次获取不到，下次再执行.
			String jsonT = recordQueue.rightPop(RedisConstants.REDIS_INVESTOR_RECORD_QUEUE, 1, TimeUnit.SECONDS);
			if (jsonT != null) {
				count = 0;
				StgStockUserRecord img = JSonHelper.fastParse(jsonT, StgStockUserRecord.class);
				// The record has already left the queue, so a failing update is printed and
				// dropped rather than retried, and the loop moves on to the next record.
				try {
					stgStockUserRecordService.updateXmlInvestorsV1(img);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			} else {
				if (++count > 5) {
					break;
				}
			}
		}
	}
	
	/**
	 * 恢复投资者数据记录
	 */
	public void restoreInvestorRecord() {
		stgStockUserRecordService.restoreXmlInvestors();		
	}
}
