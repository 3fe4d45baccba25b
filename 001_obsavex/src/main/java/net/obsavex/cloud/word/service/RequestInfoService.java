/*
 * Data service for company report validation requests: saving and loading them, listing all or
 * only unfinished ones, finding by request id or the newest for a company and validate id, and
 * inserting an RSS collection request with its child reports. RedoHandler reads the unfinished
 * list at startup to re-queue that work.
 */
package net.obsavex.cloud.word.service;

import java.io.Serializable;
import java.util.List;

import net.obsavex.cloud.word.model.info.RequestInfo;
import net.obsavex.cloud.word.model.xdb.Xdb2ReportInfo;

import org.xbrl.word.tagging.Item;

/**
 * 公司报告验证请求。
 */
public interface RequestInfoService<T extends RequestInfo> extends BaseServiceI<T> {
	public Serializable save(RequestInfo info);

	public T getById(Serializable id);

	public List<? extends RequestInfo> getAllInfos();

	public List<? extends RequestInfo> getUnfinisedRequests();

	public List<? extends RequestInfo> getByRequestId(String xdbId);

	public RequestInfo getNewest(String company, String validateId);

	/**
	 * 插入一条收集RSS供信息。
	 * 
	 * @param rssItem
	 * @param children
	 * @throws Exception
	 */
	public void addCollectRssRequest(final Item rssItem, final List<Xdb2ReportInfo> children) throws Exception;
}
