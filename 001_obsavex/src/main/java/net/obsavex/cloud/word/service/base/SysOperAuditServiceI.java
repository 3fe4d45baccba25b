/*
 * Declares the SysOperAudit service and adds nothing to the inherited BaseServiceI operations.
 */
package net.obsavex.cloud.word.service.base;

import net.obsavex.cloud.word.model.base.SysOperAudit;
import net.obsavex.cloud.word.service.BaseServiceI;

public interface SysOperAuditServiceI extends BaseServiceI<SysOperAudit> {
}
