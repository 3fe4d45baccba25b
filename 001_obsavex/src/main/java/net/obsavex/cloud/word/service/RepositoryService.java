/*
 * Publishes report and template resource archives for a configuration server to download, asks
 * that server to refresh its Zip_Info, and requests cache clearing, each call returning success as
 * a boolean. Overloads take an application name to narrow the update, or a cache type, either as a
 * string or as a CacheType, to narrow the clearing.
 */
package net.obsavex.cloud.word.service;

import javax.servlet.http.HttpServletRequest;

import org.xbrl.word.common.cache.CacheType;

/**
 * 用于依据TAG_HOME生成报表与报告资源压缩包供conf服务器下载。
 */
public interface RepositoryService {

	/**
	 * 更新Zip_Info资源。
	 * 
	 * @param request
	 * @param appName
	 */
	public boolean updatePublishAllZipRepository(HttpServletRequest request, String appName);

	public boolean updatePublishAllZipRepository(HttpServletRequest request, String appName, boolean isRequest);

	/**
	 * 通知配置服务器更新Xbrl.Config所在的Zip_Info。
	 */
	public boolean updateRepository();

	/**
	 * 通知配置服务器更新Xbrl.Config所在的Zip_Info。但是在请求中附带应用代码，配置服务器根据应用代码关键字确定更新文件。
	 * @param appName
	 */
	public boolean updateRepository(String appName);

	public boolean updateClearCache();
	
	public boolean updateClearCache(String cacheType);
	
	public boolean updateClearCache(CacheType cacheType);
}
