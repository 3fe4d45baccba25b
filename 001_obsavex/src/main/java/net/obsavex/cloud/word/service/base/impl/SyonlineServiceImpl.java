/*
 * Exposes the generic persistence methods of BaseServiceImpl for Syonline entities through
 * SysOnlineServiceI and adds nothing of its own.
 */
package net.obsavex.cloud.word.service.base.impl;

import net.obsavex.cloud.word.model.base.Syonline;
import net.obsavex.cloud.word.service.base.SysOnlineServiceI;
import net.obsavex.cloud.word.service.impl.BaseServiceImpl;

public class SyonlineServiceImpl extends BaseServiceImpl<Syonline> implements SysOnlineServiceI {

}
