/*
 * Reads a template's tags through HQL on CrTemplateTag, in tagOrder.
 */
package net.obsavex.cloud.word.service.report.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obsavex.cloud.word.model.report.CrTemplateTag;
import net.obsavex.cloud.word.service.impl.BaseServiceImpl;
import net.obsavex.cloud.word.service.report.CrTemplateTagService;

import org.springframework.stereotype.Service;

@Service
public class CrTemplateTagServiceImpl extends BaseServiceImpl<CrTemplateTag> implements CrTemplateTagService{
	@Override
	public List<CrTemplateTag> getTagInfo(String templateId) {
		String hql = "from CrTemplateTag where templateId = :templateId order by tagOrder";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("templateId",templateId);
		return find(hql,params);
	}

	/**
	 * Returns the lowest-tagOrder match for the tag within the template, or null when there is
	 * none.
	 */
	@Override
	public CrTemplateTag getById(String tag, String templateId) {
		String hql = "from CrTemplateTag where tag = :tag AND templateId = :templateId order by tagOrder";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("templateId", templateId);
		params.put("tag", tag);
		List<CrTemplateTag> list = find(hql,params);
		if(list != null && !list.isEmpty()){
			return list.get(0);
		}else{
			return null;
		}
	}
}
