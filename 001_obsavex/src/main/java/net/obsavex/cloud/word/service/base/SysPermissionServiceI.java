/*
 * Declares SysPermission queries through an HqlFilter, either paged or whole, a count that uses
 * the same filter, and a save that also takes the role ids as one string.
 */
package net.obsavex.cloud.word.service.base;

import java.util.List;

import net.obsavex.cloud.word.model.base.SysPermission;
import net.obsavex.cloud.word.service.BaseServiceI;
import net.obsavex.cloud.word.util.HqlFilter;

public interface SysPermissionServiceI extends BaseServiceI<SysPermission> {
	/**
	 * page and rows pick one page of the matches, while the overload without them returns every
	 * match.
	 */
	public List<SysPermission> findPermissionByFilter(HqlFilter hqlFilter,
													  int page, int rows);

	public List<SysPermission> findPermissionByFilter(HqlFilter hqlFilter);

	public Long countPermissionByFilter(HqlFilter hqlFilter);

	/**
	 * The role ids arrive as a single string, so any splitting is left to the implementation.
	 */
	public void savePermission(SysPermission permission, String roleIds);
}
