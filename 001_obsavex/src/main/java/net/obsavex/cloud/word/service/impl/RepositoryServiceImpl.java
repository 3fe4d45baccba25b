/*
 * Publishes database-held content to the server's local file cache and clears server caches.
 * updatePublishAllZipRepository loads DTS packages or Word templates. It compares each row's
 * modify date with a per-id .snap file in the cache home's snapshot folder and unzips only the
 * rows that changed, holding a per-id .LOCK file while it does so. updateRepository queries whole
 * dictionary tables and hands the rows to saveXmlTable under a per-table lock, and both paths
 * share the waitForLockRelease polling helper. Cache clearing maps names to CacheType values,
 * delegates to the server, and then refreshes Redis user info.
 */
package net.obsavex.cloud.word.service.impl;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import net.obsavex.cloud.word.dao.base.BaseDaoI;
import net.obsavex.cloud.word.model.xdb.XdbDictUpdate;
import net.obsavex.cloud.word.model.xdb.XdbDtsInfo;
import net.obsavex.cloud.word.model.xdb.XdbWordTemplate;
import net.obsavex.cloud.word.service.BaseServiceI;
import net.obsavex.cloud.word.service.DictUpdateService;
import net.obsavex.cloud.word.service.DtsInfoServiceI;
import net.obsavex.cloud.word.service.RepositoryService;
import net.obsavex.cloud.word.service.WordService;
import net.obsavex.cloud.word.template.HelpInstaller;
import net.obsavex.cloud.word.util.DateUtil;
import net.obsavex.xbrl.db.storage.XdbProcessor;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.xbrl.word.common.cache.CacheType;
import org.xbrl.word.common.db.IRow;

import system.io.IOHelper;

@Service
public class RepositoryServiceImpl implements RepositoryService {
	private static final Logger logger = LoggerFactory.getLogger(RepositoryServiceImpl.class);
	@Autowired
	private BaseDaoI<Object> baseDao;
	@Autowired
	private DtsInfoServiceI dtsInfoService;
	@Autowired
	private DictUpdateService dictUpdateService;
	@Autowired
	private WordService wordService;
	@Autowired
	private RedisReportAuditInfo redisReportAuditInfo;
	@Autowired
	@Qualifier(value = "wordTemplateServiceImpl")
	private BaseServiceI<XdbWordTemplate> wordTemplateService;

	@Override
	public boolean updatePublishAllZipRepository(HttpServletRequest request, String tableName) {
		// Defaults to publishing only rows that the update table marks as changed.
		return updatePublishAllZipRepository(request, tableName, true);
	}

	@Override
	public boolean updatePublishAllZipRepository(HttpServletRequest request, String tableName, boolean onlyPublishUpdated) {
		boolean isSuc = true;
		// 判断是否传递值
		if (StringUtils.isBlank(tableName)) {
			logger.warn("tableName is empty!");
			return false;
		}
		StringBuilder jpql = new StringBuilder();
		Map<String, Object> params = new HashMap<>();
		List<String> ids = new ArrayList<>();

		// The tableName values of XdbDictUpdate rows whose xmlLastUpdate is after
		// DateUtil.getNowDateShort() become the id filter. If there are no such rows, the call
		// returns true before any folder is made.
		if (onlyPublishUpdated) {
			/** 获取更新表 */
			Date nowDate = DateUtil.getNowDateShort();
			jpql.append("from XdbDictUpdate where xmlLastUpdate>:xmlLastUpdate");
			params.clear();
			params.put("xmlLastUpdate", nowDate);
			List<XdbDictUpdate> dictList = dictUpdateService.find(jpql.toString(), params);
			if (dictList == null || dictList.size() <= 0) {
				logger.warn("does not have repository is updated , no zip repository need to be publish");
				return isSuc;
			}
			for (XdbDictUpdate dictUpdate : dictList) {
				ids.add(dictUpdate.getTableName());
			}
		}

		// Both homes are created if missing, and the snapshot and lock files for both branches
		// live in xbrlCacheHome/snapshot.
		String xbrlCacheHome = wordService.getServer().getRunningParams().getXbrlCacheHome();
		String reptHome = wordService.getServer().getRunningParams().getReportHome();
		File file = new File(xbrlCacheHome);
		if (!file.exists())
			file.mkdirs();

		File snapshotPath = new File(xbrlCacheHome, "snapshot");
		if (!snapshotPath.exists())
			snapshotPath.mkdirs();

		File repPath = new File(reptHome);
		if (!repPath.exists())
			repPath.mkdirs();
		if ("XDB_DTS_INFO".equalsIgnoreCase(tableName)) {
			jpql.setLength(0);
			params.clear();
			// The constructor projection leaves out the zip content, so the full row is loaded by
			// id only for entries that really need publishing.
			jpql.append("select new XdbDtsInfo(dtsId, dtsKey, dtsDesc, versionDate, modifyDate) from XdbDtsInfo ");
			List<XdbDtsInfo> dtsList = null;
			String str2 = "";
			if (onlyPublishUpdated) {
				if (ids != null && ids.size() > 0) {
					jpql.append(" where dtsId  in(:ids) ");
					params.put("ids", ids);
				}
				jpql.append(" order by modifyDate asc ");
				dtsList = dtsInfoService.find(jpql.toString(), params);
			} else {
				jpql.append(" order by modifyDate asc ");
				// Without the filter every DTS row is considered, oldest modifyDate first.
				dtsList = dtsInfoService.find(jpql.toString());
			}

			if (dtsList != null && dtsList.size() > 0) {
				for (int i = 0; i < dtsList.size(); i++) {
					XdbDtsInfo dts = dtsList.get(i);
					// 值对象上字节数组字段不用查询
					dtsList.set(i, null);
					// str2 is the row's modifyDate as text, and it is exactly what the snapshot
					// file stores.
					str2 = "";
					if (dts.getModifyDate() != null)
						str2 = DateUtil.dateToString(dts.getModifyDate());
					// 快照
					File f_snapshot = new File(snapshotPath, String.valueOf(dts.getDtsId()) + ".snap");
					// 文件存在检测
					if (StringUtils.isNotBlank(str2) && f_snapshot.exists()) {
						// Example: row 42 is skipped when its formatted modify date equals the
						// text already in 42.snap. A null modifyDate leaves str2 empty, so that
						// row is republished on every call and its snapshot is written empty.
						String str1 = IOHelper.readAllUtf8(f_snapshot.getPath());
						if (StringUtils.equals(str2, str1)) {
							continue;
						}
					}
					// 保存zip
					File f_lock = new File(snapshotPath, String.valueOf(dts.getDtsId()) + ".LOCK");
					// ownLock keeps the finally block from removing a lock that this pass never
					// took.
					boolean ownLock = false;
					try {
						// A lock that already exists is waited on, then taken once it is released
						// or the wait ends. The finally block removes it only when this thread
						// holds it.
						if (!f_lock.createNewFile()) {
							// 等待锁释放，最多等待120秒
							waitForLockRelease(f_lock, 5, 24, 60 * 5);
							// If the lock is still present after the wait, it is deleted and
							// recreated, which takes it over. Only a failed delete or create
							// throws, and the catch records that as a failure for this row and
							// moves on.
							if (!f_lock.createNewFile() && (!f_lock.delete() || !f_lock.createNewFile()))
								throw new IllegalStateException("lock is held: " + f_lock.getPath());
						}
						ownLock = true;
						logger.info("发布Zip：{}, {}...", dts.getDtsKey(), dts.getDtsId());
						// Reloads the full row so that getDtsContent has the bytes the projection
						// omitted.
						dts = dtsInfoService.getById(dts.getDtsId());
						wordService.getServer().getRepository().unzipToXbrlCacheHome(dts.getDtsContent());
						// 保存后更新时间文件
						IOHelper.saveAsFile(str2.getBytes(), f_snapshot.getPath());
					} catch (Exception e) {
						// One failing row sets the overall result to false, but the loop continues
						// with the remaining rows.
						isSuc = false;
						logger.error("发布Zip失败", e);
					} finally {
						if (f_lock != null && ownLock) {
							if (f_lock.exists()) {
								try {
									f_lock.delete();
								} catch (Exception e) {
								}
							}
						}
					}
				}
			}
		}

		// The Word template branch repeats the DTS branch's snapshot, lock and reload steps, keyed
		// by templateId and unzipped through unzipToSSEReportHome.
		if ("XDB_WORD_TEMPLATE".equalsIgnoreCase(tableName)) {
			jpql.setLength(0);
			params.clear();
			jpql.append(
					"select new XdbWordTemplate(templateId, templateKey, versionDate, templateDesc, modifyDate) from XdbWordTemplate ");
			List<XdbWordTemplate> wordList = null;
			String str2 = "";
			if (onlyPublishUpdated) {
				if (ids != null && ids.size() > 0) {
					jpql.append(" where templateId in(:ids) ");
					params.put("ids", ids);
				}
				jpql.append(" order by modifyDate asc ");
				wordList = wordTemplateService.find(jpql.toString(), params);
			} else {
				jpql.append(" order by modifyDate asc ");
				wordList = wordTemplateService.find(jpql.toString());
			}
			if (wordList != null && wordList.size() > 0) {
				for (int i = 0; i < wordList.size(); i++) {
					XdbWordTemplate wordzip = wordList.get(i);
					// 值对象上字节数组字段不用查询
					wordList.set(i, null);
					str2 = "";
					if (wordzip.getModifyDate() != null)
						str2 = DateUtil.dateToString(wordzip.getModifyDate());

					// 快照
					File f_snapshot = new File(snapshotPath, String.valueOf(wordzip.getTemplateId()) + ".snap");
					// 文件存在检测
					if (StringUtils.isNotBlank(str2) && f_snapshot.exists()) {
						String str1 = IOHelper.readAllUtf8(f_snapshot.getPath());
						if (StringUtils.equals(str2, str1)) {
							continue;
						}
					}
					// Set as a JVM-wide system property just before this template is unzipped, so
					// the whole process sees it, not only this call.
					System.setProperty("ISSUE_TEMPLATE_VERSION_DATE", wordzip.getVersionDate());
					// getSession() creates a session when none exists; the help folder is pointed
					// at the web app's /help real path before the unzip.
					if (request != null && request.getSession() != null) {
						ServletContext sc = request.getSession().getServletContext();
						HelpInstaller.setHelpDir(sc.getRealPath("/help"));
					}
					File f_lock = new File(snapshotPath, String.valueOf(wordzip.getTemplateId()) + ".LOCK");
					boolean ownLock = false;
					try {
						if (!f_lock.createNewFile()) {
							// 等待锁释放，最多等待120秒
							waitForLockRelease(f_lock, 5, 24, 60 * 5);
							if (!f_lock.createNewFile() && (!f_lock.delete() || !f_lock.createNewFile()))
								throw new IllegalStateException("lock is held: " + f_lock.getPath());
						}
						ownLock = true;
						// 保存zip
						wordzip = wordTemplateService.getById(wordzip.getTemplateId());
						wordService.getServer().getRepository().unzipToSSEReportHome(wordzip.getTemplateContent());
						// 保存后更新时间文件
						IOHelper.saveAsFile(str2.getBytes(), f_snapshot.getPath());
						// Logged only after the unzip and snapshot write succeed, whereas the DTS
						// branch logs before loading.
						logger.info("发布word模板：{}, {}", wordzip.getTemplateKey(), wordzip.getTemplateId());
					} catch (Exception e) {
						isSuc = false;
						logger.error("发布word模板错误", e);
					} finally {
						if (f_lock != null && ownLock) {
							if (f_lock.exists()) {
								try {
									f_lock.delete();
								} catch (Exception e) {
								}
							}
						}
					}
				}
			}
		}
		return isSuc;
	}

	/**
	 * Polls until the lock file is gone, the count of sleeps runs out, or the file is at least
	 * guoqi seconds old, recomputing the age from lastModified on each call. With 5, 24 and 300,
	 * the wait ends after at most 24 sleeps of 5 seconds (120 seconds). It ends at once if the
	 * lock was last touched 300 or more seconds ago.
	 */
	private void waitForLockRelease(File f_lock, int sleepSec, int count, int guoqi) {
		long lastModify = System.currentTimeMillis() - f_lock.lastModified();
		// 过期判断
		lastModify = lastModify / 1000;
		if (f_lock != null && f_lock.exists() && sleepSec > 0 && guoqi > 0 && count > 0 && lastModify < guoqi) {
			try {
				Thread.sleep(sleepSec * 1000L);
			} catch (InterruptedException e) {
			}
			count--;
			// Recursion depth equals the number of sleeps, at most count. An interrupt during a
			// sleep is swallowed and polling continues.
			waitForLockRelease(f_lock, sleepSec, count, guoqi);
		}
	}

	@Override
	public boolean updateRepository() {
		// Fourteen tables. XDB_DTS_INFO and XDB_WORD_TEMPLATE are accepted by the overload but are
		// not in this default list.
		String tableString = "XDB_GLOBAL_RULES,XDB_RULE_SETS,XDB_RULE_SET_FILES,XDB_BULLETIN_TYPES,XDB_BULLETIN_TYPE_MAP,XDB_CURRENCY,"
				+ "XDB_INDUSTRY,XDB_RULE_LEVEL,STK_SCALE_DICT,STK_PERIOD_DICT,XDB2_CONFIG_INFOS,XDB2_CONFIG_SETS,XDB2_CONFIG_SET_FILES,XDB_VERSION_CONTROL";
		return updateRepository(tableString);
	}

	/** 根据配置表名称，发布所有基础数据 */
	@Override
	public boolean updateRepository(String tableNames) {
		// 判断是否传递值
		if (StringUtils.isBlank(tableNames)) {
			logger.warn("tableName is empty!");
			return false;
		}
		boolean isSuc = true;
		List<IRow> dictlist = null;
		StringBuffer hql = null;
		if (!StringUtils.isEmpty(tableNames)) {
			String xbrlCacheHome = wordService.getServer().getRunningParams().getXbrlCacheHome();
			File file = new File(xbrlCacheHome);
			if (!file.exists())
				file.mkdirs();
			// Names are split on commas without trimming and matched case-sensitively. For
			// example, "XDB_CURRENCY, XDB_INDUSTRY" rejects " XDB_INDUSTRY" and marks the result
			// false, while the other names still publish.
			String[] split = tableNames.split(",");
			for (String tableName : split) {
				if ("XDB_GLOBAL_RULES".equals(tableName)) {
					hql = new StringBuffer(
							"select new XdbGlobalRule(ruleId, ruleURI, industryCode, ruleDesc) from XdbGlobalRule");
				} else if ("XDB_RULE_SETS".equals(tableName)) {
					hql = new StringBuffer(" from XdbRuleSet ");
				} else if ("XDB_RULE_SET_FILES".equals(tableName)) {
					hql = new StringBuffer(" from XdbRuleSetFile ");
				} else if ("XDB_DTS_INFO".equals(tableName)) {
					hql = new StringBuffer(
							"select new XdbDtsInfo(dtsId, dtsKey, dtsDesc, versionDate, modifyDate) from XdbDtsInfo");
				} else if ("XDB_WORD_TEMPLATE".equals(tableName)) {
					hql = new StringBuffer(
							"select new XdbWordTemplate(templateId, templateKey, versionDate, templateDesc, modifyDate) from XdbWordTemplate");
				} else if ("XDB_CURRENCY".equals(tableName)) {
					hql = new StringBuffer("from XdbCurrency");
				} else if ("XDB_INDUSTRY".equals(tableName)) {
					hql = new StringBuffer("from XdbIndustry");
				} else if ("XDB_BULLETIN_TYPES".equals(tableName)) {
					hql = new StringBuffer("from XdbBulletinType");
				} else if ("XDB_BULLETIN_TYPE_MAP".equals(tableName)) {
					hql = new StringBuffer("from XdbBulletinTypeMap");
				} else if ("XDB2_CONFIG_INFOS".equals(tableName)) {
					hql = new StringBuffer("from Xdb2ConfigInfo");
				} else if ("XDB2_CONFIG_SETS".equals(tableName)) {
					hql = new StringBuffer(" from Xdb2ConfigSet ");
				} else if ("XDB2_CONFIG_SET_FILES".equals(tableName)) {
					hql = new StringBuffer(" from Xdb2ConfigSetFile ");
				} else if ("XDB_RULE_LEVEL".equals(tableName)) {
					hql = new StringBuffer("from XdbRuleLevel");
				} else if ("STK_SCALE_DICT".equals(tableName)) {
					hql = new StringBuffer("from StkScaleDict");
				} else if ("STK_PERIOD_DICT".equals(tableName)) {
					hql = new StringBuffer("from StkPeriodDict");
				} else if ("XDB_VERSION_CONTROL".equals(tableName)) {
					hql = new StringBuffer("from XdbVersionControl");
				} else {
					logger.error("tableName error,{} ！", tableName);
					isSuc = false;
					continue;
				}
				// A fresh list is built for each table; rows that do not implement IRow are
				// dropped silently.
				dictlist = new ArrayList<>();
				List<Object> finds = baseDao.find(hql.toString());
				for (Object object : finds) {
					if(object instanceof IRow) {
						dictlist.add((IRow) object);
					}
					
				}
				// The lock file sits directly in xbrlCacheHome, named after the table. If it
				// already exists, the code waits and then writes regardless; otherwise it creates
				// the file. The finally block deletes whatever lock file exists afterwards.
				File lock = new File(file, tableName + ".LOCK");
				try {
					if (lock.exists()) {
						waitForLockRelease(lock, 5, 24, 60 * 5);
					} else {
						lock.createNewFile();
					}
					wordService.getServer().getRepository().saveXmlTable(tableName, dictlist);
					logger.info("publish xdb data to file：{}", tableName);
				} catch (Exception e) {
					isSuc = false;
					logger.error("publish xdb data to file error, {}, {}", tableName, e);
				} finally {
					if (lock != null) {
						if (lock.exists()) {
							try {
								lock.delete();
							} catch (Exception e) {
							}
						}
					}
				}
			}
		}
		return isSuc;
	}

	@Override
	public boolean updateClearCache() {
		// Clears every CacheType; the result is false if any single clear reports false.
		boolean result = true;
		CacheType[] types = CacheType.values();
		for (CacheType type : types) {
			if (!updateClearCache(type)) {
				result = false;
			}
		}
		return result;
	}

	@Override
	public boolean updateClearCache(String cacheTypes) {
		// 判断是否传递值
		if (StringUtils.isBlank(cacheTypes)) {
			logger.warn("cacheType is empty!");
			return false;
		}
		boolean isSuc = true;
		try {
			// Each name must match a CacheType constant exactly, with no trimming.
			String[] split = cacheTypes.split(",");
			for (String string : split) {
				// 处理多个
				CacheType cacheType = null;
				try {
					cacheType = CacheType.valueOf(string);
				} catch (Exception e2) {
					// An unknown name leaves cacheType null, so the next call also returns false
					// and logs a second warning; the remaining names are still processed.
					isSuc = false;
					logger.warn("CACHETYPE str error, No enum constant CacheType, {}", string);
				}
				if (!updateClearCache(cacheType)) {
					isSuc = false;
				}
			}
			// Runs once after all names, even when some failed. An exception here or in any clear
			// is caught and turns the result to false.
			redisReportAuditInfo.updateUserInfoRedis();
		} catch (Exception e) {
			isSuc = false;
			logger.error("清空缓存失败", e);
		}
		return isSuc;
	}

	@Override
	public boolean updateClearCache(CacheType cacheType) {
		if (cacheType == null) {
			logger.warn("cacheType is empty!");
			return false;
		}
		// Returns true for any non-null type; Xbrl2DbMapping additionally clears XdbProcessor's
		// mapping cache.
		wordService.getServer().clearCache(cacheType);
		logger.info("CLEAR CACHE: {}", cacheType);
		if (CacheType.Xbrl2DbMapping == cacheType) {
			XdbProcessor.clearMappingCache("");
			logger.info("clear xbrl2db config cache:clearMappingCache");
		}
		return true;
	}

}
