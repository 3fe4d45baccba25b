/*
 * Looks up Word template records by template key or by template id, each through an HQL query with
 * one named parameter passed to the inherited find. Both return a list, since nothing here limits
 * the match to one row.
 */
package net.obsavex.cloud.word.service.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obsavex.cloud.word.model.xdb.XdbWordTemplate;
import net.obsavex.cloud.word.service.WordTemplateServiceI;

import org.springframework.stereotype.Service;

@Service
public class WordTemplateServiceImpl extends BaseServiceImpl<XdbWordTemplate>  implements WordTemplateServiceI{

	@Override
	public List<XdbWordTemplate> findByTemplateKey(String templateKey) {
		String sqlBuffer = "from XdbWordTemplate where templateKey = :templateKey";
		Map<String,Object> paramMap = new HashMap<String,Object>();
		paramMap.put("templateKey", templateKey);
		return super.find(sqlBuffer.toString(), paramMap);
	}
	
	@Override
	public List<XdbWordTemplate> findBytemplateId(String templateId) {
		String sqlBuffer = "from XdbWordTemplate where templateId = :templateId";
		Map<String,Object> paramMap = new HashMap<String,Object>();
		paramMap.put("templateId", templateId);
		return super.find(sqlBuffer.toString(), paramMap);
	}

}
