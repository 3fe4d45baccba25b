/*
 * Returns the registered rules attached to one report template, matched on template id.
 */
package net.obsavex.cloud.word.service.report.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obsavex.cloud.word.model.report.CrRegisteredRule;
import net.obsavex.cloud.word.service.impl.BaseServiceImpl;
import net.obsavex.cloud.word.service.report.CrRegisteredRuleServiceI;

import org.springframework.stereotype.Service;

/**
 * 注册规则服务实现
 *
 */
@Service
public class CrRegisterdRuleServiceImpl extends BaseServiceImpl<CrRegisteredRule> implements CrRegisteredRuleServiceI {

	/**
	 * Returns an unordered list, empty when the template has no rules.
	 */
	@Override
	public List<CrRegisteredRule> findByTemplateId(String templateId) {
		String hql = "from CrRegisteredRule ot where ot.templateId = :templateId";
		Map<String, Object> row = new HashMap<String, Object>();
		row.put("templateId", templateId);
		return this.find(hql, row);
	}
	
}
