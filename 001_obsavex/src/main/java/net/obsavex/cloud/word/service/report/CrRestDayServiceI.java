package net.obsavex.cloud.word.service.report;

import net.obsavex.cloud.word.model.report.CrRestDay;
import net.obsavex.cloud.word.service.BaseServiceI;

/**
 * 休息日的接口
 * 
 */
public interface CrRestDayServiceI extends BaseServiceI<CrRestDay>{

}
