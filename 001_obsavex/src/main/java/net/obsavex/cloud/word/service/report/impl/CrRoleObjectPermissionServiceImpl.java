/*
 * Reads, writes and deletes role-to-object permission rows (role id, object id, permission) by
 * building HQL that starts with "where 1=1", so each supplied filter can be appended as an "and"
 * clause with a named parameter. String filters that are null or empty are skipped, so leaving
 * every filter out widens a query or delete to the whole table. The save methods write one row per
 * list element and take each id from identifierService's "cr_role_object_permission" sequence.
 * collectValues uses reflection to turn list filters given as objects into bound values.
 */
package net.obsavex.cloud.word.service.report.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obsavex.cloud.word.model.report.CrRoleObjectPermission;
import net.obsavex.cloud.word.service.IdentifierService;
import net.obsavex.cloud.word.service.base.SysUserServiceI;
import net.obsavex.cloud.word.service.impl.BaseServiceImpl;
import net.obsavex.cloud.word.service.impl.XbrlRealm;
import net.obsavex.cloud.word.service.report.CrRoleObjectPermissionServiceI;
import net.obsavex.cloud.word.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * 角色对象权限表 服务实现类
 */
@Service
public class CrRoleObjectPermissionServiceImpl extends BaseServiceImpl<CrRoleObjectPermission>
		implements CrRoleObjectPermissionServiceI {
	@Autowired
	private XbrlRealm xbrlRealm;
	@Autowired
	private SysUserServiceI sysUserService;
	/**
	 * Supplies the numeric ids for new rows; each id is converted to a String before saving.
	 */
	@Autowired
	private IdentifierService identifierService;
	/**
	 * Any argument that is null or empty drops its condition from the query passed to getByHql.
	 */
	@Override
	public CrRoleObjectPermission getRoleObjectPermissionBy(String roleId, String objectId, String permission) {
		Map<String, Object> params = new HashMap();
		StringBuffer hql = new StringBuffer();
		hql.append("from CrRoleObjectPermission where 1=1 ");
		if (!StringUtils.isEmpty(roleId)) {
			hql.append(" and roleId = :roleId");
			params.put("roleId", roleId);
		}
		if (!StringUtils.isEmpty(objectId)) {
			hql.append(" and objectId = :objectId");
			params.put("objectId", objectId);
		}
		if (!StringUtils.isEmpty(permission)) {
			hql.append(" and permission = :permission");
			params.put("permission", permission);
		}
		return getByHql(hql.toString(), params);
	}

	@Override
	public List<CrRoleObjectPermission> getRoleObjectPermissionBy(String roleId, List objectId, String permission) {
		Map<String, Object> params = new HashMap();
		StringBuffer hql = new StringBuffer();
		hql.append("from CrRoleObjectPermission where 1=1 ");
		if (!StringUtils.isEmpty(roleId)) {
			hql.append(" and roleId = :roleId");
			params.put("roleId", roleId);
		}
		// A null or empty list drops the object condition instead of producing an empty in-clause.
		if (!CollectionUtils.isEmpty(objectId)) {
			hql.append(" and objectId in (:objectId)");
			// Each element is converted through its toString, and the values are bound as a
			// collection.
			List<Object> objIds = collectValues(objectId, "toString");
			params.put("objectId", objIds);
		}
		if (!StringUtils.isEmpty(permission)) {
			hql.append(" and permission = :permission");
			params.put("permission", permission);
		}
		return find(hql.toString(), params);
	}

	@Override
	public List<CrRoleObjectPermission> findRoleObjectPermissionBy(String roleId, String objectId, String permission) {
		Map<String, Object> params = new HashMap();
		StringBuffer hql = new StringBuffer();
		hql.append("from CrRoleObjectPermission where 1=1 ");
		if (!StringUtils.isEmpty(roleId)) {
			hql.append(" and roleId = :roleId");
			params.put("roleId", roleId);
		}
		if (!StringUtils.isEmpty(objectId)) {
			hql.append(" and objectId = :objectId");
			params.put("objectId", objectId);
		}
		if (!StringUtils.isEmpty(permission)) {
			hql.append(" and permission = :permission");
			params.put("permission", permission);
		}
		return find(hql.toString(), params);
	}

	/**
	 * Both lists must be non-null because isEmpty is called on them directly, and their elements
	 * need public no-argument getRoleId and getObjectId methods, whose results become the
	 * in-clause values.
	 */
	@Override
	public List<CrRoleObjectPermission> getRoleObjectPermissionsByParams(List roleId, List objectId, String permission) {
		Map<String, Object> params = new HashMap();
		StringBuffer hql = new StringBuffer();
		hql.append("from CrRoleObjectPermission where 1=1 ");
		if (!roleId.isEmpty()) {
			List<Object> roleIds = collectValues(roleId, "getRoleId");
			hql.append(" and roleId in( :roleId)");
			params.put("roleId", roleIds);
		}
		if (!objectId.isEmpty()) {
			List<Object> objectIds = collectValues(objectId, "getObjectId");
			hql.append(" and objectId in( :objectId)");
			params.put("objectId", objectIds);
		}
		if (!StringUtils.isEmpty(permission)) {
			hql.append(" and permission = :permission");
			params.put("permission", permission);
		}
		return find(hql.toString(), params);
	}

	/**
	 * Runs a bulk HQL delete. roleId must be non-null because isEmpty is called on it, and an
	 * empty roleId with null or empty objectIds and no permission deletes every row.
	 */
	@Override
	public void deleteROPByObjectIds(String roleId, List<String> objectIds, String permission) {
		Map<String, Object> params = new HashMap<>();
		StringBuilder sb = new StringBuilder();
		sb.append("delete from CrRoleObjectPermission where 1=1 ");
		if (!roleId.isEmpty()) {
			sb.append(" and roleId =:roleId");
			params.put("roleId", roleId);
		}
		if (objectIds != null && !objectIds.isEmpty()) {
			sb.append(" and objectId in(:objectIds)");
			params.put("objectIds", objectIds);
		}
		if (!StringUtils.isEmpty(permission)) {
			sb.append(" and permission = :permission");
			params.put("permission", permission);
		}
		executeHql(sb.toString(), params);
	}

	/**
	 * Unlike the other lookups, roleId is bound without any emptiness check.
	 */
	@Override
	public List<CrRoleObjectPermission> getRoleObjectPermissionBy(String roleId) {
		Map<String, Object> params = new HashMap();
		StringBuffer hql = new StringBuffer();
		hql.append("from CrRoleObjectPermission where 1=1 ");

		hql.append(" and roleId = :roleId");
		params.put("roleId", roleId);

		return find(hql.toString(), params);
	}

	/**
	 * Each row takes the next sequence value, so a duplicate object id in storeList still produces
	 * a separate row with its own id.
	 */
	@Override
	public void saveROPByObjectIds(String roleId, List<String> storeList, String permission) {
		for (String objectId : storeList) {
			CrRoleObjectPermission entity = new CrRoleObjectPermission(roleId, objectId, permission);
			entity.setId(Long.toString(identifierService.getNextId("cr_role_object_permission")));
			super.save(entity);
		}
	}

	/**
	 * Replaces the role's rows. The delete runs first so that new rows whose object ids also
	 * appear in oldObjectIds are not removed. If oldObjectIds is null or empty, the delete covers
	 * every object under the given role and permission filters.
	 */
	@Override
	public void saveNewObjectPermission(String sysRoleId, List<String> oldObjectIds, List<String> newObjectIds, String permissionType) {
		// 1.删除旧的约束数据
		Map<String, Object> params = new HashMap<>();
		StringBuilder sb = new StringBuilder();
		sb.append("delete from CrRoleObjectPermission where 1=1 ");
		if (!StringUtils.isEmpty(sysRoleId)) {
			sb.append(" and roleId =:roleId");
			params.put("roleId", sysRoleId);
		}
		if (oldObjectIds != null && !oldObjectIds.isEmpty()) {
			sb.append(" and objectId in(:objectIds)");
			params.put("objectIds", oldObjectIds);
		}
		if (!StringUtils.isEmpty(permissionType)) {
			sb.append(" and permission = :permission");
			params.put("permission", permissionType);
		}
		executeHql(sb.toString(), params);

		// 2.保存新的约束数据
		for (String newObjectId : newObjectIds) {
			CrRoleObjectPermission entity = new CrRoleObjectPermission(sysRoleId, newObjectId, permissionType);
			entity.setId(Long.toString(identifierService.getNextId("cr_role_object_permission")));
			super.save(entity);
		}
	}

	/**
	 * Mirror of saveROPByObjectIds: the object and permission stay fixed and one row is written
	 * per role id.
	 */
	@Override
	public void saveROPByRoleIds(List<String> sysRoleIds, String objectId, String permission) {
		for (String roleId : sysRoleIds) {
			CrRoleObjectPermission entity = new CrRoleObjectPermission(roleId, objectId, permission);
			entity.setId(Long.toString(identifierService.getNextId("cr_role_object_permission")));
			super.save(entity);
		}
	}

	/**
	 * Loads matching rows and removes them one at a time with delete. An empty objectId and
	 * permission match, and so delete, every row.
	 */
	@Override
	public void deletePermission(String objectId, String permission) {
		Map<String, Object> params = new HashMap();
		StringBuffer hql = new StringBuffer();
		hql.append("from CrRoleObjectPermission where 1=1 ");
		if (!StringUtils.isEmpty(objectId)) {
			hql.append(" and objectId = :objectId");
			params.put("objectId", objectId);
		}
		if (!StringUtils.isEmpty(permission)) {
			hql.append(" and permission = :permission");
			params.put("permission", permission);
		}
		//  查询所有
		List<CrRoleObjectPermission> func = find(hql.toString(), params);
		//  迭代删除
		for(CrRoleObjectPermission row : func) {
			delete(row);
		}

	}

	/**
	 * Calls the named public no-argument method on each element's runtime class and collects the
	 * results in order; for example, Strings with "toString" yield the same strings. A missing
	 * method, or a reflective call that fails or throws, is rethrown as IllegalArgumentException.
	 */
	private static List<Object> collectValues(List list, String methodName) {
		List<Object> values = new ArrayList<>();
		for (Object item : list) {
			try {
				values.add(item.getClass().getMethod(methodName).invoke(item));
			} catch (ReflectiveOperationException e) {
				throw new IllegalArgumentException(e);
			}
		}
		return values;
	}

}
