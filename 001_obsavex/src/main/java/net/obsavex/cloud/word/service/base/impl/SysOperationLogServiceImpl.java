/*
 * Registers a Spring service bean that gives SysOperationLog entities the generic persistence and
 * query methods of BaseServiceImpl, with no additions.
 */
package net.obsavex.cloud.word.service.base.impl;

import net.obsavex.cloud.word.model.base.SysOperationLog;
import net.obsavex.cloud.word.service.base.SysOperationLogService;
import net.obsavex.cloud.word.service.impl.BaseServiceImpl;

import org.springframework.stereotype.Service;

@Service
public class SysOperationLogServiceImpl extends BaseServiceImpl<SysOperationLog> implements SysOperationLogService {

}
