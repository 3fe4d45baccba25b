package net.obsavex.cloud.pof.service;

import net.obsavex.cloud.pof.model.PofStockInfoHis;
import net.obsavex.cloud.word.service.BaseServiceI;

/**
 * 待调查股票表 历史数据表  Service接口
 */
public interface PofStockInfoHisServiceI  extends BaseServiceI<PofStockInfoHis> {

	
}
