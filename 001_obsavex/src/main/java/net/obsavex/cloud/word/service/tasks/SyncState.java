/*
 * Plain field holder with no behavior that groups the user and role services, DAO, FTP gate, file
 * flag, file data, role and sync date in one object.
 */
package net.obsavex.cloud.word.service.tasks;

import java.util.Date;

import net.obsavex.cloud.word.dao.base.BaseDaoI;
import net.obsavex.cloud.word.model.base.SysRole;
import net.obsavex.cloud.word.service.base.SysUserServiceI;
import net.obsavex.cloud.word.service.base.SysRoleServiceI;

/**
 * 描述：同步基础数据.
 */
class SyncState {
	SysUserServiceI userService;
	SysRoleServiceI roleService;
	FtpGate ftpGate;
	FileFlag flag;
	String fileBase;
	byte[] fileContent;
	String roleId;
	SysRole role;
	BaseDaoI dao;
	Date syncDate;
}
