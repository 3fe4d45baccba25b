package net.obsavex.cloud.word.service;

import net.obsavex.cloud.word.model.xdb.XdbRuleSet;

/**
 * Generic data service for rule set records; it declares nothing beyond the base service.
 */
public interface RuleSetServiceI extends BaseServiceI<XdbRuleSet> {

}
