/*
 * Stores trustee records and the key material each trustee signs or encrypts with, and keeps
 * decoded keys in an in-memory LRU cache keyed by user name. getKey loads RSA keys and getSM2Key
 * loads SM2 key strings, both filling the cache from the record's keyContent bytes. Saving or
 * deleting a record evicts that user's entry and asks wordService to clear the RSAKey cache.
 * initialize registers this service as a cache callback, which lets wordService call clearCache.
 * The two key-reset methods write a new key to the record through saveOrUpdate and return the half
 * the server does not keep.
 */
package net.obsavex.cloud.word.service.report.impl;

import java.io.Serializable;
import java.security.Key;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import net.obsavex.cloud.redis.RedisConstants;
import net.obsavex.cloud.util.RSAUtil;
import net.obsavex.cloud.word.model.report.CrTrustee;
import net.obsavex.cloud.word.service.WordService;
import net.obsavex.cloud.word.service.impl.BaseServiceImpl;
import net.obsavex.cloud.word.service.report.CrTrusteeServiceI;
import net.obsavex.cloud.html.autocalc.Pair;

import org.apache.commons.collections.map.LRUMap;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.xbrl.word.common.cache.CacheType;

import system.lang.CLRString;
import system.security.Sm2Utils;

/**
 * 代理人service
 */
@Service
public class CrTrusteeServiceImpl extends BaseServiceImpl<CrTrustee> implements CrTrusteeServiceI {
	@Autowired
	WordService wordService;
	 

	@Override
	public List<Map> getCrTrusteeList(String row,String page){
		String hql = "select * from cr_trustee";
		int pageNumber = 1;
		int pageSize = 10;
		if (Integer.valueOf(page) != null) {
			pageNumber = Integer.valueOf(page);
		}
		if (Integer.valueOf(row) != null) {
			pageSize = Integer.valueOf(row);
		}
		List<Map> grids = new ArrayList<Map>();
		try {
			grids = this.findBySql(hql,pageNumber,pageSize);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return grids;
	}
	
	@Override
	public CrTrustee getCrTrusteeById(String trusteeId) {
		String hql = "from CrTrustee  where trusteeId=:trusteeId";
		Map<String, Object> parssMap = new HashMap<String, Object>();
		parssMap.put("trusteeId",trusteeId);
		List<CrTrustee> crTrustee = null;
		try {
			crTrustee = this.find(hql,parssMap);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returns null when no record matches or the query failed.
		if (crTrustee != null && !crTrustee.isEmpty()) {
			return crTrustee.get(0);
		} else {
			return null;
		}
	}

	@Override
	public boolean hasCrTrusteeByName(String trusteeName) {
		String hql = "from CrTrustee where trusteeName =:trusteeName";
		Map<String, Object> parssMap = new HashMap<String, Object>();
		parssMap.put("trusteeName", trusteeName);

		List<CrTrustee> crTrusteelist = this.find(hql, parssMap);
		if(crTrusteelist != null && crTrusteelist.size()>0)
		{
			return true;
		}
		return false;
	}

	@Override
	public boolean deleteCrTrusteeById(String id) {
		try {
			// findCrTrusteeById returns a new empty CrTrustee rather than null when nothing
			// matches, and that object is passed to delete. Any exception leads to false.
			this.delete(findCrTrusteeById(id));
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
	}

	@Override
	public CrTrustee findCrTrusteeById(String trusteeId) {
		String hql = "from CrTrustee where trusteeId =:trusteeId";
		Map<String, Object> parssMap = new HashMap<String, Object>();
		parssMap.put("trusteeId",trusteeId);
		List<CrTrustee> grids = new ArrayList<CrTrustee>();
		// Unlike getCrTrusteeById, a miss or a failed query yields this empty instance, not null.
		CrTrustee crTrustee = new CrTrustee();
		try {
			grids = this.find(hql,parssMap);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(grids!=null && grids.size()!=0){
			crTrustee = grids.get(0);
		}
		return crTrustee;
	}
	
	@PostConstruct
	public void initialize() {
		if (wordService != null) {
			wordService.registerCacheCallback(this);
		}
	}

	@Override
	public CrTrustee findByUserName(String userName) {
		String hql = "from CrTrustee where userName = :userName";
		Map<String, Object> parssMap = new HashMap<String, Object>();
		parssMap.put("userName", userName);
		List<CrTrustee> grids = this.find(hql, parssMap);

		// User names must be unique: one row returns it, none returns null, and more than one
		// throws a RuntimeException. getKey, getSM2Key and both key resets rely on this.
		if (grids.size() == 1) {
			return grids.get(0);
		} else if (grids.isEmpty()) {
			return null;
		} else {
			throw new RuntimeException("找到多条记录，用户名为：" + userName);
		}
	}
	public CrTrustee findByUserName(String trusteeId,String userName) {
		String hql = "from CrTrustee where userName = :userName and trusteeId = :trusteeId";
		Map<String, Object> parssMap = new HashMap<String, Object>();
		parssMap.put("userName", userName);
		parssMap.put("trusteeId", trusteeId);
		return getByHql(hql, parssMap);
	}

	@Override
	public void delete(CrTrustee o) {
		// The entry is evicted after the delete, so a reader between the two steps can still see
		// the cached key.
		super.delete(o);
		// 更新用户时，清缓存内容。
		evictKeyCache(o.getUserName());
	}

	@Override
	public void saveOrUpdate(CrTrustee o) {
		super.saveOrUpdate(o);
		evictKeyCache(o.getUserName());
	}

	@Override
	public Serializable save(CrTrustee o) {
		// 更新用户时，清缓存内容。
		evictKeyCache(o.getUserName());
		return super.save(o);
	}

	/**
	 * 清除用户名相关的key cache。
	 */
	private void evictKeyCache(String userName) {
		// A null user name skips both evictions.
		if (userName != null) {
			this.keyCache.remove(userName);
			try {
				if (this.wordService != null) {
					// This clears the RSAKey cache type as a whole, not just one user's entry.
					this.wordService.clearCache(CacheType.RSAKey);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// 临时缓存用于存放用户的密钥，在用户更新时会被清除，key：用户名， value：java.security.Key对象或SM2密钥字符串。
	@SuppressWarnings("unchecked")
	private Map keyCache = Collections.synchronizedMap(new LRUMap());

	@Override
	public Pair<Key, String> getKey(String userName) {
		Object obj = this.keyCache.get(userName);
		if ((obj != null) && (obj instanceof Key))
			return new Pair<Key, String>((Key) obj, null);

		CrTrustee user = this.findByUserName(userName);
		if (user != null) {
			if ("S".equalsIgnoreCase(user.getKeyType())) {
				if (user.getKeyContent() != null) {
					try {
						RSAPrivateKey key = RSAUtil.loadPrivateKey(user.getKeyContent());
						this.keyCache.put(userName, key);

						return new Pair<Key, String>(key, null);
					} catch (Exception e) {
						e.printStackTrace();
						return new Pair<Key, String>(null, e.getMessage());
					}
				}
			} else if ("P".equalsIgnoreCase(user.getKeyType())) {
				if (user.getKeyContent() != null) {
					try {
						RSAPublicKey key = RSAUtil.loadPublicKey(user.getKeyContent());
						this.keyCache.put(userName, key);

						return new Pair<Key, String>(key, null);
					} catch (Exception e) {
						e.printStackTrace();
						return new Pair<Key, String>(null, e.getMessage());
					}
				}
			}
		}
		return null;
	}

    @Override
    public byte[] updatePrivateKey(String userName) throws Exception {
        if (StringUtils.isEmpty(userName))
            return null;

        CrTrustee user = this.findByUserName(userName);
        if (user == null) {
            throw new Exception("直连用户不存在");
        }

        //创建并保存密钥
        RSAUtil utils = new RSAUtil(2048);
        RSAPrivateKey privateKey = utils.getRSAPrivateKey();
        byte[] encoded = privateKey.getEncoded();

        RSAPublicKey publicKey = utils.getRSAPublicKey();
        user.setKeyContent(publicKey.getEncoded());
        user.setKeyType("P");
        user.setKeyTime(new Date());
        this.saveOrUpdate(user);
        return encoded;
    }

	@Override
	public void clearCache(CacheType type) {
		// Both overloads ignore params and clear every user's entry, but only for the RSAKey cache
		// type.
		if (type != null && type == CacheType.RSAKey) {
			this.keyCache.clear();
		}
	}

	@Override
	public void clearCache(CacheType type, String params) {
		if (type != null && type == CacheType.RSAKey) {
			this.keyCache.clear();
		}
	}

	@Override
	public void clearUserCache() {
		try {
			// Publishes the AccessUser cache type name on the Redis clear-cache topic, for
			// listeners of that topic. Failures are printed and swallowed.
			if (this.wordService != null && this.wordService.getRedisTemplate() != null) {
				this.wordService.getRedisTemplate().convertAndSend(RedisConstants.REDIS_CLEAR_CACHE_TOPIC,
						CacheType.AccessUser.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 获取直连服务端SM2密钥
	@Override
	public String getSM2Key(String userName) {
		Object obj = this.keyCache.get(userName);
		if ((obj != null) && (obj instanceof String))
			return (String) obj;

		CrTrustee user = this.findByUserName(userName);
		if (user != null) {
			byte[] keyContent = user.getKeyContent();
			if (keyContent != null) {
				// The key string is kept as UTF-8 bytes in keyContent and is decoded with the same
				// charset here.
				String result = new String(keyContent, CLRString.UTF8);
				this.keyCache.put(userName, result);
				return result;
			}
		}
		return null;
	}

	// 重置直连服务端SM2密钥，返回另一半密钥
	@Override
	public String updateServerSM2Key(String userName) throws Exception {
		if (StringUtils.isEmpty(userName))
			return null;

		CrTrustee user = this.findByUserName(userName);
		if (user == null) {
			throw new Exception("直连用户不存在");
		}

		// pkey.key is stored on the record with type "S", and pkey.value is returned. Removing the
		// cache entry after saveOrUpdate guarantees getSM2Key reads the new key.
		system.util.Pair pkey = Sm2Utils.genKeyPair();
		user.setKeyContent(((String) pkey.key).getBytes(CLRString.UTF8));
		user.setKeyType("S");
		user.setKeyTime(new Date());

		this.saveOrUpdate(user);
		this.keyCache.remove(userName);
		return (String) pkey.value;
	}
	
}
