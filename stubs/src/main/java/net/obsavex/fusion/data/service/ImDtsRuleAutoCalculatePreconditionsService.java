// Stand-in for net.obsavex.fusion.data.service.ImDtsRuleAutoCalculatePreconditionsService, a class of a library no registry serves; called members only.
// Plain: reads the preconditions of automatic calculation rules; without a rule store behind it there are none.
package net.obsavex.fusion.data.service;

import java.util.ArrayList;
import java.util.List;

import net.obsavex.fusion.data.model.ImDtsRuleAutoCalculatePreconditions;

public class ImDtsRuleAutoCalculatePreconditionsService {

	/** The preconditions of a rule; plain: none. */
	public List<ImDtsRuleAutoCalculatePreconditions> findByRuleId(String ruleId) {
		return new ArrayList<ImDtsRuleAutoCalculatePreconditions>();
	}
}
