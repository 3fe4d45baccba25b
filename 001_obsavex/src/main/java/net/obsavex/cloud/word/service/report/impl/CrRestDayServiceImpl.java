package net.obsavex.cloud.word.service.report.impl;

import net.obsavex.cloud.word.model.report.CrRestDay;
import net.obsavex.cloud.word.service.impl.BaseServiceImpl;
import net.obsavex.cloud.word.service.report.CrRestDayServiceI;

import org.springframework.stereotype.Service;

/**
 * 非工作日天数数据表 服务实现类
 */
@Service
public class CrRestDayServiceImpl extends BaseServiceImpl<CrRestDay> implements CrRestDayServiceI { 

	
}
