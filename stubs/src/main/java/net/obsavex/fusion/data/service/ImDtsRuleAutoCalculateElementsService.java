// Stand-in for net.obsavex.fusion.data.service.ImDtsRuleAutoCalculateElementsService, a class of a library no registry serves; called members only.
// Plain: reads the elements of automatic calculation rules; without a rule store behind it there are none.
package net.obsavex.fusion.data.service;

import java.util.ArrayList;
import java.util.List;

import net.obsavex.fusion.data.model.ImDtsRuleAutoCalculateElements;

public class ImDtsRuleAutoCalculateElementsService {

	/** The elements of a rule; plain: none. */
	public List<ImDtsRuleAutoCalculateElements> findByRuleId(String ruleId) {
		return new ArrayList<ImDtsRuleAutoCalculateElements>();
	}
}
