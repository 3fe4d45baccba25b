/*
 * Declares the Syonline service and adds nothing to the inherited BaseServiceI operations.
 */
package net.obsavex.cloud.word.service.base;

import net.obsavex.cloud.word.model.base.Syonline;
import net.obsavex.cloud.word.service.BaseServiceI;

public interface SysOnlineServiceI extends BaseServiceI<Syonline> {
}
