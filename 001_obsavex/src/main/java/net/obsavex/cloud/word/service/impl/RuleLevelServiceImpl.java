package net.obsavex.cloud.word.service.impl;

import net.obsavex.cloud.word.model.xdb.XdbRuleLevel;
import net.obsavex.cloud.word.service.RuleLevelService;

import org.springframework.stereotype.Service;

/**
 * 验证层级配置服务实现
 */
@Service
public class RuleLevelServiceImpl extends BaseServiceImpl<XdbRuleLevel> implements RuleLevelService {

}
