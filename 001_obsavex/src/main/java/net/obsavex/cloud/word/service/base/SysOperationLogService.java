/*
 * Declares the SysOperationLog service and adds nothing to the inherited BaseServiceI operations.
 */
package net.obsavex.cloud.word.service.base;

import net.obsavex.cloud.word.model.base.SysOperationLog;
import net.obsavex.cloud.word.service.BaseServiceI;

public interface SysOperationLogService extends BaseServiceI<SysOperationLog>{

}
