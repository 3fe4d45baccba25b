/*
 * Service for XdbGlobalRule records with only the inherited BaseServiceI operations.
 */
package net.obsavex.cloud.word.service;

import net.obsavex.cloud.word.model.xdb.XdbGlobalRule;

public interface GlobalRuleService extends BaseServiceI<XdbGlobalRule> {
}
