/*
 * At bean startup, and only when the system service reports the primary database, reads every
 * trustee, builds a map from trustee id to a value object with id, name and main account id, and
 * replaces the Redis hash under the prefixed "trusteeRedis" key with that map. Readers of that
 * hash therefore see the trustee table as it was at the last primary startup.
 */
package net.obsavex.cloud.pof.service.impl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import net.obsavex.cloud.pof.model.TrusteeVO;
import net.obsavex.cloud.redis.RedisConstants;
import net.obsavex.cloud.word.model.report.CrTrustee;
import net.obsavex.cloud.word.model.report.OrgBase;
import net.obsavex.cloud.word.service.SystemService;
import net.obsavex.cloud.word.service.report.CrTrusteeServiceI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.HashOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;

/**
 * @Description: 托管人数据放到redis中
 */
@Service
public class RedisTrusteeInfo {    
    
	@Autowired
	private SystemService systemService;    
	
	@Autowired
	private CrTrusteeServiceI trusteeServiceImpl;   

	@Autowired
	private RedisTemplate<String, String> redisTemplate;
	
	@Resource(name = "redisTemplate")
	private HashOperations<String, String, OrgBase> userOrgOper;
	
	/**
	 * 只在主数据库时将托管人数据写入redis
	 */
	@PostConstruct
	public void prepairTrusteeRedis() throws Exception {
		
		// 主数据库则关联数据到redis
		if(!systemService.isPrimary())
			return;

        Map<String, TrusteeVO> map_trustee = new HashMap<String, TrusteeVO> ();
		List<CrTrustee> trustees = trusteeServiceImpl.find();

        for (Iterator<CrTrustee> iterator = trustees.iterator(); iterator.hasNext();) {
			CrTrustee t = iterator.next();
			// The map is keyed by trustee id, so if two rows share an id the later row wins.
			map_trustee.put(t.getTrusteeId(), new TrusteeVO(t.getTrusteeId(),t.getTrusteeName(),t.getMainAccId()));

		}
		// The old hash is deleted before writing because putAll only adds or overwrites fields, so
		// ids no longer in the table would otherwise remain.
		redisTemplate.delete(RedisConstants.REDIS_KEY_PREFIX + "trusteeRedis");
        userOrgOper.putAll(RedisConstants.REDIS_KEY_PREFIX + "trusteeRedis",map_trustee);
	}
}
