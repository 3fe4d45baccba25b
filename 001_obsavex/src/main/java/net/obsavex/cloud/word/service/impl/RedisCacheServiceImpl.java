/*
 * Keeps Redis hashes in step with database queries listed in an XML rule file, and serves lookups
 * from them. loadRules parses the file into CacheRule entries. syncCacheFromDb runs a rule's query
 * when its table's last-modified time, taken from the dictionary-update record, is newer than the
 * time stored for that key in a shared timestamp hash, and writes the rows into a hash under the
 * key prefix. run is meant to be called every getPeriod milliseconds: it reloads the rules at most
 * every ten minutes, refreshes the in-memory timestamp copy on every instance, and on the primary
 * instance only reruns the weekly clear and the sync. get and hasKey read the hashes; the instance
 * registers with SqlRedisFactory at startup and unregisters on shutdown.
 */
package net.obsavex.cloud.word.service.impl;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.annotation.Resource;

import net.obsavex.cloud.redis.RedisConstants;
import net.obsavex.cloud.word.config.SystemConfig;
import net.obsavex.cloud.word.model.xdb.XdbDictUpdate;
import net.obsavex.cloud.word.service.DictUpdateService;
import net.obsavex.cloud.word.service.RedisCacheService;
import net.obsavex.cloud.word.service.SystemService;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.HashOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ValueOperations;
import org.springframework.data.redis.serializer.StringRedisSerializer;
import org.springframework.stereotype.Service;
import org.xbrl.word.common.moniter.MonitorAction;

import system.io.IOHelper;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.qizx.xquery.ext.SqlRedisConnection;
import system.qizx.xquery.ext.SqlRedisFactory;

/**
 * 功能：配置跟库数据与redis的同步
 */
@Service
public class RedisCacheServiceImpl implements RedisCacheService, MonitorAction, SqlRedisConnection
{
	private final static Logger logger = LoggerFactory.getLogger(RedisCacheServiceImpl.class);
	@Autowired
	private DictUpdateService dictUpdateService;
	
	@Autowired
	private SystemService systemService;
	@Autowired
	private RedisTemplate<String, String>  redisTemplate;
	@Resource(name = "redisTemplate")
	private ValueOperations<String, String> valueOps;
	
	/**
	 * Replaced only by a non-empty reload, so a failed or empty reload keeps the previous list.
	 */
	private List<CacheRule> cacheRules;
	/**
	 * Modification time of the rule file at its last parse, used to skip reparsing an unchanged
	 * file.
	 */
	private long ruleFileModified;
	
	/**
	 * Returns null when the file on disk is unchanged and rules are already held, and otherwise a
	 * list that may be empty; callers treat both null and empty as "keep the current rules".
	 */
	private List<CacheRule> loadRules()
	{
		List<CacheRule> rules = new ArrayList<CacheRule>();
		String fileName = SystemConfig.getInstance().getString("redis-cache-file", "redis-cache.xml");
	
		// The classpath stream is the fallback; when the resource resolves to a real file, that
		// file's stream replaces it so its modification time can be tracked, and if toURI or File
		// fails (for a resource inside a jar, say) the exception is swallowed and the classpath
		// stream is used.
		InputStream fileStream = RedisCacheServiceImpl.class.getResourceAsStream("/"+ fileName);
		try
		{// 应用配置文件目录
			URL url = RedisCacheServiceImpl.class.getResource("/"+ fileName);
			if (url != null && new File(url.toURI()).exists())
			{// 当前目录的问价存在
				File file = new File(url.toURI());
				long lastModified = file.lastModified();
				if (lastModified == ruleFileModified && cacheRules != null && cacheRules.size() > 0)
				{// 文件没变化
					if (fileStream != null)
					{
						fileStream.close();
					}
					return null;
				}
				ruleFileModified = lastModified;
				InputStream stream = IOHelper.toInputStream(file);
				if (stream != null)
				{
					if (fileStream != null)
					{
						fileStream.close();
					}
					fileStream = stream;
				}
			}
		}catch (Throwable e)
		{
		}
		if (fileStream != null)
		{
			try
			{
				XdmDocument doc = new XdmDocument();
				doc.load(fileStream);
				// Only direct children of the root element named redis become rules; other nodes
				// are ignored.
				for (XdmNode child = doc.getDocumentElement().getFirstChild(); child != null; child = child.getNextSibling())
				{
					if (child.isElement() && child.getLocalName().equals("redis"))
					{
						CacheRule rule = new CacheRule();
						XdmElement ele = (XdmElement) child;
						rule.key = ele.getAttributeValue("key");
						rule.query=ele.getAttributeValue("query");
						rule.tableName = ele.getAttributeValue("tableName");
						rule.oracleQuery=ele.getAttributeValue("oracleQuery");
						// validate also upper-cases tableName as a side effect.
						if (rule.validate())
						{
							rules.add(rule);
						}
					}
				}
				fileStream.close();
			}catch (Throwable e)
			{
				e.printStackTrace();
			}
		}
		if (rules.size() > 0)
		{
			logger.info("Reload:"+fileName +" => "+ rules.size());
		}
		return rules;
	}
	
	public RedisCacheServiceImpl()
	{
		// This runs before field injection, which works because loadRules reads only SystemConfig
		// and the classpath.
		List<CacheRule> rules = loadRules();
		if (rules != null && rules.size() > 0)
		{
			this.cacheRules = rules;
		}
	}
	
	@PostConstruct
	public void initCluster(){
		// Clearing first matters: with the timestamp hash gone, every rule's stored time reads as
		// -1, so the sync below deletes and rebuilds each hash.
		clearTimestampsWeekly();
		syncCacheFromDb();
		SqlRedisFactory.registryConnection(this);
	}
	
	private void syncCacheFromDb()
	{
		if (cacheRules == null || cacheRules.size() == 0)
		{
			return;
		}
		redisTemplate.setValueSerializer(new StringRedisSerializer());
		this.valueOps = redisTemplate.opsForValue();
		HashOperations<String, String, Long> opsTime = redisTemplate.opsForHash();
		HashOperations<String, String, String>  hashOps = redisTemplate.opsForHash();
		// When true, every hash being refreshed is deleted before it is rewritten, not only those
		// with no stored timestamp.
		boolean fullSync = SystemConfig.getInstance().getBoolean("redis-cache-sync-full", false);
		
		// Memoizes dictionary-update lookups per lower-cased table name, null results included, so
		// rules that share a table query it once per sync.
		Map<String, XdbDictUpdate> updTimeMap = new HashMap<String, XdbDictUpdate>();
		for (CacheRule rule : cacheRules)
		{
			try
			{
				long dbLatestTime = 0;
				String tmpTable = rule.tableName.toLowerCase();
				// -1 stands for no stored time or a failed read; it is below any database time of
				// 0 or more, so such keys get refreshed.
				long redisCacheTime = -1;
				try
				{
					Long ts = opsTime.get(RedisConstants.REDIS_CACHE_TIMESTAMP, rule.key);
					redisCacheTime = ts != null ? ts : -1l;
				}catch (Throwable e)
				{
					redisCacheTime = -1l;
				}
				XdbDictUpdate upd = updTimeMap.get(tmpTable);
				if (upd == null && !updTimeMap.containsKey(tmpTable))
				{
					upd = dictUpdateService.findByName(tmpTable);
					updTimeMap.put(tmpTable, upd);
				}
				Date dict = upd != null ?  upd.getLastModified() : null;
				dbLatestTime = dict != null ? dict.getTime() : 0;
				if (dbLatestTime == 0)
				{// 表没更新过,redis不存在当前key。也需要缓存
					Boolean exists = redisTemplate.hasKey(RedisConstants.REDIS_KEY_PREFIX + rule.key);
					if (exists == null || !exists)
					{
						// Lets a never-updated table load once while its hash is missing: stored
						// -1 gives 1 > -1, so it syncs; after 1 is stored, 1 > 1 is false and it
						// is not reloaded.
						dbLatestTime = 1;
					}
				}
				if (dbLatestTime > redisCacheTime)
				{
					String query = rule.query;
					if (dictUpdateService.getDialect().toString().toLowerCase().contains("oracle") && !StringUtils.isEmpty(rule.oracleQuery))
					{
						query = rule.oracleQuery;
					}
					Map map = dictUpdateService.queryMap(query);
					if (map != null)
					{
						logger.warn("redis-cache [" + rule.key + "] sync dbTime [" + dbLatestTime + "] > redisTime[" + redisCacheTime + "] syncAll=[" + fullSync
								+ "]" );
						// An unknown timestamp or full-sync mode drops the hash so rows removed
						// from the table disappear; otherwise rows are only added or overwritten.
						if (redisCacheTime == -1 || fullSync)
						{
							redisTemplate.delete(RedisConstants.REDIS_KEY_PREFIX + rule.key);
						}
						Set<Map.Entry<String, String>> entrySet = map.entrySet();
						for (Map.Entry<String, String> entry : entrySet )
						{
							if (!StringUtils.isEmpty(entry.getKey()))
							{
								hashOps.put(RedisConstants.REDIS_KEY_PREFIX + rule.key, entry.getKey(), entry.getValue());
							}
						}
					}
					// The time is recorded only when the query returned rows, so an empty result
					// is retried on the next run.
					if(map != null && map.size() != 0){
						opsTime.put(RedisConstants.REDIS_CACHE_TIMESTAMP, rule.key, dbLatestTime);
						cacheTimestamps.put(rule.key,dbLatestTime);
					}
				}
			}catch (Throwable e)
			{
				e.printStackTrace();
			}
		}
	}
	
	private String serverInfo;
	@Override
	public String getServerInfo()
	{
		return serverInfo == null ? "Unknown" : serverInfo;
	}
	
	@Override
	public void setServerInfo(String value)
	{
		this.serverInfo = value;
	}
	
	@Override
	public long getPeriod()
	{
		return 120000;// 2分钟
	}
	
	@Override
	public void setPeriod(long period)
	{
	}
	
	private long lastReloadTime;
	
	@Override
	public void run()
	{
		// The first call only records the time, so rules are not reloaded then; later calls reload
		// after ten minutes, or at once whenever no rules are held.
		if (lastReloadTime == 0)
		{
			lastReloadTime = System.currentTimeMillis();
		}else
		{
			long now = System.currentTimeMillis();
			if (now - lastReloadTime > 1000 * 60 * 10 || (cacheRules == null || cacheRules.size() == 0))
			{
				lastReloadTime = now;
				List<CacheRule> rules = loadRules();
				if (rules != null && rules.size() > 0)
				{
					cacheRules = rules;
				}
			}
		}
		try
		{
			// Every instance refreshes its local timestamp copy, which getCacheTimestamp reads.
			loadTimestamps();
		}catch (Throwable e)
		{
			logger.error(e.getMessage());
		}
		if (!systemService.isPrimary())
		{// 主实例负责处理缓存更新和同步
			return;
		}
		// Each primary run also calls SqlRedisFactory.registryConnection again.
		initCluster();
	}
	
	/**
	 * One rule from the XML: the query whose map result fills the hash REDIS_KEY_PREFIX plus key,
	 * the table whose update time triggers it, and an optional query used when the dialect name
	 * contains "oracle".
	 */
	class CacheRule
	{
		String tableName;
		String query;
		String oracleQuery;
		String key;
		
		boolean validate()
		{
			if (StringUtils.isEmpty(tableName))
			{
				logger.error("redis-cache.xml @tableName is empty");
				return false;
			}
			tableName = tableName.toUpperCase();
			if (StringUtils.isEmpty(query))
			{
				logger.error("redis-cache.xml @query is empty");
				return false;
			}
			if (StringUtils.isEmpty(key))
			{
				logger.error("redis-cache.xml @key is empty");
				return false;
			}
			return true;
		}
	}
	
	@PreDestroy
	public void close(){
		SqlRedisFactory.unregistryConnection(this);
	}
	
	public String get(String key, String field)
	{
		// Keys of the form db:owner.name:value skip Redis and go to getRedisValue, so "db:a.b:c"
		// gives owner a, name b and value c; other keys, including db: keys that do not split into
		// exactly three parts, read the hash.
		if (!StringUtils.isEmpty(key) && key.startsWith("db:"))
		{
			String[] sps = StringUtils.split(key, ':');
			if (sps.length == 3)
			{
				String tableName = sps[1];
				String keyValue = sps[2];
				String[] tns = StringUtils.split(tableName, '.');
				String owner = tns[0];
				String name = tns[1];
				return dictUpdateService.getRedisValue(owner, name, keyValue, field);
			}
		}
		return (String) redisTemplate.opsForHash().get(RedisConstants.REDIS_KEY_PREFIX + key, field);
	}
	
	public boolean hasKey(String key, String field)
	{
		return redisTemplate.opsForHash().hasKey(RedisConstants.REDIS_KEY_PREFIX + key, field);
	}
	

	/**
	 * In-memory copy of the timestamp hash, filled by loadTimestamps and syncCacheFromDb.
	 */
	private Map<String, Long> cacheTimestamps = new ConcurrentHashMap<String, Long>();
	/**
	 * Date of the last weekly clear, so the delete happens once within the 3 o'clock hour and not
	 * on every run in it.
	 */
	private String lastClearDate;
	private void loadTimestamps()
	{
		
		HashOperations<String, String, Long> hashOps = redisTemplate.opsForHash();
		String timestampKey = RedisConstants.REDIS_CACHE_TIMESTAMP;
		Set<String> keys = hashOps.keys(timestampKey);
		if(keys != null && keys.size() > 0){
			for (String redisKey : keys) {
				try
				{
					Long ts = hashOps.get(timestampKey, redisKey);
					if (ts != null)
					{
						cacheTimestamps.put(redisKey, ts);
					}
				}catch (Throwable e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Returns 0 for a null or unknown key.
	 */
	public long getCacheTimestamp(String redisKey){
		if (redisKey != null)
		{
			Long ts = cacheTimestamps.get(redisKey);
			if (ts != null)
			{
				return ts;
			}
		}
		return 0;
	}
	/**
	 * 功能：清空缓存
	 */
	private void clearTimestampsWeekly()
	{
		Calendar calendar = Calendar.getInstance();
		Date now = new Date();
		calendar.setTime(now);
		// DAY_OF_WEEK is 1 for Sunday, so 0 means Sunday; since the field runs from 1 to 7, the
		// clamp below never changes the value.
		int day = calendar.get(Calendar.DAY_OF_WEEK) - 1;
		if (day < 0)
		{
			day = 0;
		}
		// 每周日凌晨3点清空数据
		if (day == 0 && calendar.get(Calendar.HOUR_OF_DAY) == 3)
		{
			String today = FastDateFormat.getInstance("yyyy-MM-dd").format(now);
			if (StringUtils.equals(today, lastClearDate))
			{
				return;
			}
			lastClearDate = today;
			// Only the timestamp hash is deleted; the next sync then treats every key as unknown
			// and rebuilds its data hash.
			redisTemplate.delete(RedisConstants.REDIS_CACHE_TIMESTAMP);
		}
	}
}
