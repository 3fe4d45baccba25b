/*
 * Role service built on the generic base. The filter methods append an HqlFilter's clauses to a
 * fixed select and bind its parameters. Saving and granting rewrite a role's permission set from a
 * comma-separated id list, looking each id up through a second DAO for permissions.
 */
package net.obsavex.cloud.word.service.base.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.obsavex.cloud.word.dao.base.BaseDaoI;
import net.obsavex.cloud.word.model.base.SysPermission;
import net.obsavex.cloud.word.model.base.SysRole;
import net.obsavex.cloud.word.service.base.SysRoleServiceI;
import net.obsavex.cloud.word.service.impl.BaseServiceImpl;
import net.obsavex.cloud.word.util.HqlFilter;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SysRoleServiceImpl extends BaseServiceImpl<SysRole> implements SysRoleServiceI {
	@Autowired
	private BaseDaoI<SysPermission> permissionDao;

	@Override
	public List<SysRole> findRoleByFilter(HqlFilter hqlFilter, int page, int rows) {
		// The filter's text is appended directly after the alias t, so it must begin with its own
		// space and keyword; page and rows go to the base find.
		String hql = "select distinct t from SysRole t";
		hql += hqlFilter.getWhereAndOrderHql();
		return this.find(hql, hqlFilter.getParams(), page, rows);
	}

	@Override
	public List<SysRole> findRoleByFilter(HqlFilter hqlFilter) {
		String hql = "select distinct t from SysRole t";
		hql += hqlFilter.getWhereAndOrderHql();
		return this.find(hql, hqlFilter.getParams());
	}

	@Override
	public Long countRoleByFilter(HqlFilter hqlFilter) {
		// Only the where part is used, since an order by has no effect on a count; count(distinct
		// t) matches the distinct list, so the total agrees with the pages.
		String hql = "select count(distinct t) from SysRole t";
		hql += hqlFilter.getWhereHql();
		return this.count(hql, hqlFilter.getParams());
	}

	/**
	 * Saves the role, then gives it the permissions in the comma-separated id list.
	 */
	@Override
	public void saveRole(SysRole role, String permissionIds) {
		// save runs first so the role has its id, which grant then uses to load the role again.
		this.save(role);
		this.grant(role.getId(), permissionIds);
	}

	/**
	 * Replaces the role's permissions with those in the comma-separated id list; blank and
	 * unknown ids are skipped, an unknown role does nothing.
	 */
	@Override
	public void grant(String roleId, String ids) {
		SysRole role = this.getById(roleId);
		if (role == null) {
			return;
		}
		// The old set is replaced, not edited, so a null ids list leaves the role with no
		// permissions. For example, " 3, ,x" splits into " 3", " " and "x": 3 is looked up
		// trimmed, the blank is skipped, and x is added only if a permission with that id is
		// found.
		role.setSypermissions(new HashSet<SysPermission>());
		if (ids != null) {
			for (String id : ids.split(",")) {
				if (!StringUtils.isBlank(id)) {
					SysPermission permission = this.permissionDao.getById(SysPermission.class, id.trim());
					if (permission != null) {
						role.getSypermissions().add(permission);
					}
				}
			}
		}
		this.update(role);
	}

	/**
	 * The first role with this token, or null.
	 */
	@Override
	public SysRole getByToken(String roleToken) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("token", roleToken);
		List<SysRole> roles = this.find("from SysRole t where t.token = :token", params);
		if (roles != null && !roles.isEmpty()) {
			return roles.get(0);
		}
		return null;
	}
}
