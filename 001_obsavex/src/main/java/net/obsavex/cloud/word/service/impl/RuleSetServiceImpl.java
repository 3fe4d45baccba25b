package net.obsavex.cloud.word.service.impl;

import net.obsavex.cloud.word.model.xdb.XdbRuleSet;
import net.obsavex.cloud.word.service.RuleSetServiceI;

import org.springframework.stereotype.Service;

/**
 * 验证项配置服务实现
 */
@Service
public class RuleSetServiceImpl extends BaseServiceImpl<XdbRuleSet> implements RuleSetServiceI {

}
