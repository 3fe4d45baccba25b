package net.obsavex.cloud.pof.service;

import net.obsavex.cloud.pof.model.PofCustodian;
import net.obsavex.cloud.word.service.BaseServiceI;

/**
 * 托管人名单表 Service接口
 */
public interface PofCustodianServiceI extends BaseServiceI<PofCustodian>{
}
