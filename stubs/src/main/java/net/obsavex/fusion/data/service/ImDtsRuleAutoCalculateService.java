// Stand-in for net.obsavex.fusion.data.service.ImDtsRuleAutoCalculateService, a class of a library no registry serves; called members only.
// Plain: reads automatic calculation rules; without a rule store behind it there are none.
package net.obsavex.fusion.data.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.obsavex.fusion.data.model.ImDtsRuleAutoCalculate;

public class ImDtsRuleAutoCalculateService {

	/** The rules of a report type; plain: none. */
	public List<ImDtsRuleAutoCalculate> findListByType(String reportType) {
		return new ArrayList<ImDtsRuleAutoCalculate>();
	}

	/** When a rule of the report type last changed; plain: the start of time. */
	public Date getLastUpdateDate(String reportType) {
		return new Date(0L);
	}
}
