package net.obsavex.cloud.pof.service;

import java.util.List;

import net.obsavex.cloud.pof.model.PofUserInfo;
import net.obsavex.cloud.word.service.BaseServiceI;

/**
 * 系统用户表    Service接口
 */
public interface PofSysUserServiceI extends BaseServiceI<PofUserInfo> {
	/**
	 * 查询部门信息
	 * @return
	 */
	public List<String> getAllOrgId();
}
