/*
 * A Spring service for XdbGlobalRule with no members of its own, so all its behaviour comes from
 * BaseServiceImpl.
 */
package net.obsavex.cloud.word.service.impl;

import net.obsavex.cloud.word.model.xdb.XdbGlobalRule;
import net.obsavex.cloud.word.service.GlobalRuleService;

import org.springframework.stereotype.Service;

@Service
public class GlobalRuleServiceImpl extends BaseServiceImpl<XdbGlobalRule> implements GlobalRuleService {

}
