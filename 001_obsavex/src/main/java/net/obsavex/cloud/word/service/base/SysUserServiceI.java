/*
 * Declares SysUser operations. These cover role grants and role sets per user, lookups by user
 * name or by organisation id as a list or a map, counts of users with or without a role, a chart
 * series of creation datetimes, and reads that return users or user info for Redis.
 */
package net.obsavex.cloud.word.service.base;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.cloud.word.model.base.SysRole;
import net.obsavex.cloud.word.model.base.SysUser;
import net.obsavex.cloud.word.model.base.SysUserInfo;
import net.obsavex.cloud.word.service.BaseServiceI;

public interface SysUserServiceI extends BaseServiceI<SysUser> {
	/**
	 * Takes the role ids as one string for the user given by uid.
	 */
	public void grantRole(String uid, String ids);

	public List<Long> userCreateDatetimeChart();

	public Long countUserByRoleId(String roleId);

	public Long countUserByNotRoleId();

	public Set<SysRole> getUserRoles(String id);

	public SysUser getByUserName(String name);
	 
	public List<SysUser> getValidUserByOrgId(String orgId);
	
	public List<SysUser> getSysUserByOrgId(String orgId);

	/**
	 * Declared to return HashMap rather than Map, so implementations must build exactly that
	 * class.
	 */
	public HashMap<String, SysUser> getSysUserMapByOrgId(String orgId);
	
	public List<SysUser> getSysUserForMainAccount();

	public List<SysUser> getSysUserForRedis();
	
	/**
	 * Unlike getSysUserForRedis, this returns SysUserInfo values keyed by string.
	 */
	public Map<String,SysUserInfo> getSysUserForRedis2(); 
	
	public void setSysUserRoleForRedis();
	
	public List<String> getSysUserIdByUserRole(String roleId); 
	
	public Set<SysRole> getUserRoles2(String id);
	
	public SysUser getByUserName2(String name);
	
	public Map<String, SysUser> getAll();
	/**
	 * Takes a Boolean rather than a boolean, so callers can pass null.
	 */
	public Map<String, SysUser> getAll(Boolean isMain);

}
