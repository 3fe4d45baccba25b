/*
 * Answers a query for a named topic type by finding the matching Xdb2TopicType and running each of
 * its topics through the topic service. Each topic's rows go into the result under the topic
 * title. The request is validated first, then matched by type name, then by report type, then by a
 * pattern search over type names, and only the first match is used. Any failure is reported
 * through the success flag and message, not thrown.
 */
package net.obsavex.cloud.word.service.impl;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.cloud.word.dao.base.BaseDaoI;
import net.obsavex.cloud.word.model.xdb.Xdb2Topic;
import net.obsavex.cloud.word.model.xdb.Xdb2TopicParameter;
import net.obsavex.cloud.word.model.xdb.Xdb2TopicType;
import net.obsavex.cloud.word.service.TopicColumnServiceI;
import net.obsavex.cloud.word.service.TopicParameterServiceI;
import net.obsavex.cloud.word.service.TopicServiceI;
import net.obsavex.cloud.word.service.TopicTypeServiceI;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.xbrl.eureka.dto.TopicTypeQueryRequest;
import org.xbrl.eureka.dto.TopicTypeResultInfo;

@Service
public class TopicTypeServiceImpl extends BaseServiceImpl<Xdb2TopicType> implements TopicTypeServiceI{
	private static final Logger log = LoggerFactory.getLogger(TopicTypeServiceImpl.class);
	@Autowired
	private BaseDaoI<Xdb2TopicType> topicTypeDao;
	@Autowired
	private TopicServiceI topicService;
	@Autowired
	private TopicColumnServiceI topicColumnService;
	@Autowired
	private TopicParameterServiceI topicParameterService;
	
	/**
	 * Returns every topic type except the one whose id equals typeId, using a named HQL parameter.
	 */
	@Override
	public List<Xdb2TopicType> getBesidesType(String typeId) {
		StringBuffer sql = new StringBuffer(" from Xdb2TopicType ");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("typeId", typeId);
		sql.append(" where id<>:typeId");
		return topicTypeDao.find(sql.toString(), params);
	}
	
	@Override
	public TopicTypeResultInfo getTypeResult(TopicTypeQueryRequest req) {
		//1.验证查询参数的有效性
		TopicTypeResultInfo resultSet = new TopicTypeResultInfo();//保存查询结果
		// Starts as failed, so every early return below reports failure unless the topic loop
		// completes.
		resultSet.setSuccess(false);
		if(!validateQueryRequest(req, resultSet))
			return resultSet;
		
		log.info("get topic type result typeName:{}, fileId:{}", req.getTypeName(), req.getFileId());
		
		//2.根据专题类型名称查找对应的专题类型对象
		StringBuffer sql = new StringBuffer(" from Xdb2TopicType where typeName =:typeName");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("typeName", req.getTypeName());
		List<Xdb2TopicType> types = topicTypeDao.find(sql.toString(), params);
		// The report type is tried only when the exact type-name lookup found nothing and a report
		// type was sent; the shared params map is cleared before reuse.
		if((types == null || types.size() <= 0) && StringUtils.isNotBlank(req.getReportType())) {//由于无法精确匹配专题名称，尝试使用报告类型进行匹配
			params.clear();
			params.put("typeName", req.getReportType());
			types = topicTypeDao.find(sql.toString(), params);
			if(types == null || types.size() <= 0) {
				sql.setLength(0);
				// Appending '、' to each stored name lets the pattern match the report type before
				// a '、' anywhere in the name. For report type A the pattern is %A、%, which matches
				// stored name B、A through the concatenated B、A、.
				sql.append(" from Xdb2TopicType where concat(typeName,'、') like :typeName");
				StringBuilder sb = new StringBuilder();
				sb.append("%")//可能在开头或者中间
				  .append(req.getReportType())
				  .append("、%");
				params.put("typeName", sb.toString());
				types = topicTypeDao.find(sql.toString(), params);
			}
		}
		// Reached when every lookup tried came back empty; the message names the requested type
		// name, not the report type.
		if(types == null || types.size() <= 0) {
			resultSet.setSuccess(false);
			resultSet.setMessage("数据查询配置不完整, typeName:" + req.getTypeName());
			return resultSet;
		}
		// When several types match, only the first in the returned order is queried.
		Set<Xdb2Topic> topics = types.get(0).getTopics();
		if(topics != null) {
			try {
				for(Xdb2Topic topic : topics) {
					// Cleared for each topic, so a FILE_ID put for one topic does not reach a
					// later topic that does not declare it.
					params.clear();
					String topicName = topic.getTitle();
					if(hasFileIdParameter(topic.getParameters()))
						params.put("FILE_ID", req.getFileId());
					
					List<Map<String, Object>> resultList = topicService.getTopicResult(topic, params);
					if(resultList == null)
						resultList = Collections.emptyList();
					resultSet.put(topicName, resultList);
				}
				resultSet.setSuccess(true);
			} catch (Exception e) {
				resultSet.setSuccess(false);
				resultSet.setMessage("获取数据失败，" + e.getMessage());
				log.error("get topic type result error, {}", e);
			}
		} else {
			resultSet.setSuccess(false);
			resultSet.setMessage("暂未配置查询语句, typeName:" + req.getTypeName());
		}
		
		return resultSet;
	}
	
	/**
	 * Returns false and sets the failure message when the request is null or its type name or file
	 * id is blank. resultSet may be null, in which case only the boolean is produced.
	 */
	private boolean validateQueryRequest(TopicTypeQueryRequest request, TopicTypeResultInfo resultSet) {
		if(request == null) {
			if(resultSet != null) {
				resultSet.setSuccess(false);
				resultSet.setMessage("查询请求内容不能为空！");
			}
			return false;
		}
		if(resultSet != null)
			resultSet.init(request);
		
		if(StringUtils.isBlank(request.getTypeName())) {
			if(resultSet != null) {
				resultSet.setSuccess(false);
				resultSet.setMessage("数据查询配置不完整！");
			}
			return false;
		}
		if(StringUtils.isBlank(request.getFileId())) {
			if(resultSet != null) {
				resultSet.setSuccess(false);
				resultSet.setMessage("请指定报告ID");
			}
			return false;
		}
		
		return true;
	}
	/**
	 * True when any parameter is named exactly FILE_ID (case-sensitive); a null set counts as
	 * none.
	 */
	private boolean hasFileIdParameter(Set<Xdb2TopicParameter> parameters) {
		if(parameters == null)
			return false;
		Iterator<Xdb2TopicParameter> iterator = parameters.iterator();
		while(iterator.hasNext()) {
			if("FILE_ID".equals(iterator.next().getParameterName()))
				return true;
		}
		return false;
	}
}
