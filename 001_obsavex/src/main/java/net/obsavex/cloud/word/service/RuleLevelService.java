/*
 * Generic data service for rule level records; it declares nothing beyond the base service.
 */
package net.obsavex.cloud.word.service;

import net.obsavex.cloud.word.model.xdb.XdbRuleLevel;

public interface RuleLevelService extends BaseServiceI<XdbRuleLevel> {

}
