/*
 * Copies user, company and agency records from the database into Redis hashes. At startup only the
 * primary instance runs updateUserInfoRedis. Users are merged: ids in the user hash that the
 * database map no longer returns are deleted, then all current entries are written. The company
 * and agency hashes are deleted and rewritten in full.
 */
package net.obsavex.cloud.word.service.impl;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import net.obsavex.cloud.redis.RedisConstants;
import net.obsavex.cloud.word.model.base.SysUserInfo;
import net.obsavex.cloud.word.model.report.CrAgency;
import net.obsavex.cloud.word.model.report.CrReportRedisVO;
import net.obsavex.cloud.word.model.report.OrgBase;
import net.obsavex.cloud.word.service.SystemService;
import net.obsavex.cloud.word.service.base.SysUserServiceI;
import net.obsavex.cloud.word.service.report.CrAgencyServiceI;
import net.obsavex.cloud.word.service.report.CrCompanyServiceI;
import net.obsavex.cloud.word.service.report.CrReportAuditServiceI;
import net.obsavex.cloud.word.service.report.CrRoleObjectPermissionServiceI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.HashOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;

@Service
public class RedisReportAuditInfo
{
	Logger logger = LoggerFactory.getLogger(RedisReportAuditInfo.class);
	
	@Autowired
	private SysUserServiceI sysUserService;
	
	@Autowired
	private CrCompanyServiceI companyService;
	
	@Autowired
	private CrAgencyServiceI agencyService;
	
	@Autowired
	private CrRoleObjectPermissionServiceI rolePermissionService;
	@Autowired
	private CrReportAuditServiceI auditService;
	@Autowired
	private RedisTemplate<String, String>  redisTemplate;
	
	/**
	 * Three views of the same template bean, each typed for a different value class.
	 */
	@Resource(name = "redisTemplate")
	private HashOperations<String, String, CrReportRedisVO> reportHashOps;
	
	@Resource(name = "redisTemplate")
	private HashOperations<String, String, SysUserInfo> userHashOps;
	
	@Resource(name = "redisTemplate")
	private HashOperations<String, String, OrgBase> orgHashOps;
	
	@Value("${isUserRedis}")
	private String  userRedisSwitch;

	@Autowired
	SystemService systemService;
	@PostConstruct
	public  void  initUserInfoRedis() throws Exception{
		System.out.println("initUserRedis...  " + systemService.isPrimary());
		if(!systemService.isPrimary()){
			return ;
		}
		
        //服务启动的时候只对用户、机构的缓存更新
		updateUserInfoRedis();
	}
	
	public  void  updateUserInfoRedis() throws Exception{
		logger.info("Initialze Redis ...");
		// Rebinds userHashOps to the template's hash operations, replacing the injected view.
		userHashOps =  redisTemplate.opsForHash();
		//先更新用户
		Map sysUserForRedis2 = sysUserService.getSysUserForRedis2();
		 // Stale users are removed whenever Redis holds any fields, so ids no longer returned by
		 // the database are deleted even if the counts are equal.
		 if(userHashOps.size(RedisConstants.REDIS_USER_PREFIX)> 0){
			 Set keySet = userHashOps.keys(RedisConstants.REDIS_USER_PREFIX);
			 // keySet is left holding the ids present in Redis but absent from the database; for
			 // example, Redis {1,2,3} and database {1,2} leave {3} to delete.
			 keySet.removeAll(sysUserForRedis2.keySet());
			 Iterator iterator = keySet.iterator();
			 while(iterator.hasNext()){
				 String next = (String)iterator.next();
				 userHashOps.delete(RedisConstants.REDIS_USER_PREFIX, next );
			 }
		 }
		// putAll overwrites the entries of ids that already exist.
		userHashOps.putAll(RedisConstants.REDIS_USER_PREFIX, sysUserForRedis2);
		 
		// 再更新机构
		Map companyAllForRedis = companyService.getCompanyAllForRedis();
		// Deleting before putAll drops companies removed from the database, and between the two
		// calls readers find no hash.
		redisTemplate.delete(RedisConstants.REDIS_COMP_PREFIX);
		orgHashOps.putAll(RedisConstants.REDIS_COMP_PREFIX, companyAllForRedis);
				
		Map agencyAllForRedis = agencyService.getAgencyAllForRedis();
		redisTemplate.delete(RedisConstants.REDIS_AGEN_PREFIX);
		orgHashOps.putAll(RedisConstants.REDIS_AGEN_PREFIX, agencyAllForRedis);
		logger.info("Redis initialzed.");
	}
	
	
	public void initRedis(CrAgency crAgency) 
	{
		
	}
}
