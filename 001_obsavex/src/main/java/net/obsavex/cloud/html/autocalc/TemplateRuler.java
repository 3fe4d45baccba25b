/*
 * Caches the enabled auto-calculation rules of one report type together with their elements. It
 * also tracks the newest update date, so callers can ask refresh() whether the stored rules are
 * stale and then call load() again.
 */
package net.obsavex.cloud.html.autocalc;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;

import net.obsavex.fusion.data.model.ImDtsRuleAutoCalculate;
import net.obsavex.fusion.data.model.ImDtsRuleAutoCalculateElements;

import org.apache.commons.lang3.StringUtils;

public class TemplateRuler {
	private DataCalculator calculator; 
	private String reportType;
 
	private Date latestUpdateDate;//最新更新时间
	private Map<ImDtsRuleAutoCalculate, List<ImDtsRuleAutoCalculateElements>> rules;
	
	
	
	public TemplateRuler(DataCalculator calculator) {
		super();
		this.calculator = calculator;
	}
	
	public String getReportType() {
		return reportType;
	}

	public void setReportType(String reportType) {
		this.reportType = reportType;
	}
	
	/**
	 * Only rules whose status is "true", ignoring case, are kept. latestUpdateDate becomes the
	 * newest of their dates and is not reset between loads.
	 */
	public void load() {
		if (rules == null) {
			rules = new HashMap<ImDtsRuleAutoCalculate, List<ImDtsRuleAutoCalculateElements>>();
		} else {
			rules.clear();
		}
		 
		List<ImDtsRuleAutoCalculate> list = (List<ImDtsRuleAutoCalculate>) (List) calculator.getAcService().findListByType(this.reportType);
		for (ImDtsRuleAutoCalculate r : list) { 
			if (!"true".equalsIgnoreCase(r.getRuleStatus()))
				continue;

			if (r.getUpdatedDate() != null) {
				if (latestUpdateDate == null)
					latestUpdateDate = r.getUpdatedDate();
				else if (latestUpdateDate.compareTo(r.getUpdatedDate()) < 0)
					latestUpdateDate = r.getUpdatedDate();
			}
			List<ImDtsRuleAutoCalculateElements> elements =  calculator.getAcEleService().findByRuleId(r.getRuleId());
			rules.put(r, elements);
		}  
	}

	/**
	 * 检查规则是否被修改，是否需要重新装载。
	 */
	public boolean refresh() {
		Assert.assertTrue("模板reportType必填！", !StringUtils.isEmpty(this.reportType));
		//重新判断  
		
		Date lastUpdateDate = calculator.getAcService().getLastUpdateDate(this.reportType);
		 
		// The rules are stale when nothing has been loaded or the service reports a later update.
		// refresh only reports this and does not reload.
		if(this.latestUpdateDate == null || latestUpdateDate.compareTo(lastUpdateDate) < 0) {
			return true;
		}
		 
		return false;
	}

	public Map<ImDtsRuleAutoCalculate, List<ImDtsRuleAutoCalculateElements>> getRules() {
		return rules;
	}
}
