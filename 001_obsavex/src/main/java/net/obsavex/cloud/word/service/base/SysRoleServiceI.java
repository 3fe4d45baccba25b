/*
 * Declares SysRole queries through an HqlFilter, either paged or whole, with a matching count. It
 * also declares a save that takes permission ids as one string, a grant of ids to a role, and a
 * lookup by role token.
 */
package net.obsavex.cloud.word.service.base;

import java.util.List;

import net.obsavex.cloud.word.model.base.SysRole;
import net.obsavex.cloud.word.service.BaseServiceI;
import net.obsavex.cloud.word.util.HqlFilter;

public interface SysRoleServiceI extends BaseServiceI<SysRole> {
	/**
	 * page and rows pick one page of the matches; use countRoleByFilter with the same filter to
	 * get the total.
	 */
	public List<SysRole> findRoleByFilter(HqlFilter hqlFilter, int page,
										  int rows);

	public List<SysRole> findRoleByFilter(HqlFilter hqlFilter);

	public Long countRoleByFilter(HqlFilter hqlFilter);

	public void saveRole(SysRole role, String permissionIds);

	public void grant(String roleId, String ids);

	public SysRole getByToken(String roleToken);
}
