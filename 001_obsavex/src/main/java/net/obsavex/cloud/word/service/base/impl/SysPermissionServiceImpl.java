/*
 * Queries and stores SysPermission entities, joining each permission to its syusers association so
 * filter clauses can refer to the alias user. The list and count methods append the HqlFilter's
 * clauses to a fixed select and pass its parameters along. savePermission saves a permission and
 * then attaches it to a role loaded through the role DAO.
 */
package net.obsavex.cloud.word.service.base.impl;

import java.util.List;

import net.obsavex.cloud.word.dao.base.BaseDaoI;
import net.obsavex.cloud.word.model.base.SysPermission;
import net.obsavex.cloud.word.model.base.SysRole;
import net.obsavex.cloud.word.service.base.SysPermissionServiceI;
import net.obsavex.cloud.word.service.impl.BaseServiceImpl;
import net.obsavex.cloud.word.util.HqlFilter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SysPermissionServiceImpl extends BaseServiceImpl<SysPermission> implements SysPermissionServiceI {
	@Autowired
	private BaseDaoI<SysRole> roleDao;

	@Override
	public List<SysPermission> findPermissionByFilter(HqlFilter hqlFilter, int page, int rows) {
		// distinct drops the duplicate permission rows that the join produces when one permission
		// is linked to several users.
		String hql = "select distinct t from SysPermission t join t.syusers user";
		hql += hqlFilter.getWhereAndOrderHql();
		return this.find(hql, hqlFilter.getParams(), page, rows);
	}

	@Override
	public List<SysPermission> findPermissionByFilter(HqlFilter hqlFilter) {
		String hql = "select distinct t from SysPermission t join t.syusers user";
		hql += hqlFilter.getWhereAndOrderHql();
		return this.find(hql, hqlFilter.getParams());
	}

	@Override
	public Long countPermissionByFilter(HqlFilter hqlFilter) {
		// The count takes only the where clause, because an order by adds nothing to a single
		// count(distinct t) row.
		String hql = "select count(distinct t) from SysPermission t join t.syusers user";
		hql += hqlFilter.getWhereHql();
		return this.count(hql, hqlFilter.getParams());
	}

	@Override
	public void savePermission(SysPermission sypermission, String roleId) {
		this.save(sypermission);

		// roleId must name an existing role, because the result's sypermissions set is used
		// directly; the permission is saved first so it has an identity before it joins that set.
		SysRole sysRole = roleDao.getById(SysRole.class, roleId);
		sysRole.getSypermissions().add(sypermission);
	}

}
