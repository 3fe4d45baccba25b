/*
 * Adds to the generic CrRegisteredRule service a lookup of all rules attached to one template id.
 */
package net.obsavex.cloud.word.service.report;

import java.util.List;

import net.obsavex.cloud.word.model.report.CrRegisteredRule;
import net.obsavex.cloud.word.service.BaseServiceI;

/**
 * CrRegisteredRule
 */
public interface CrRegisteredRuleServiceI extends BaseServiceI<CrRegisteredRule> {
    public List<CrRegisteredRule> findByTemplateId(String templateId);
}
