/*
 * Declares the service for role-to-object permission records, looked up by role id, object id and
 * a permission-type string. It builds on the generic BaseServiceI operations and redeclares them
 * for this entity. Lookups, saves and deletes each come in forms for one role or many roles, and
 * for one object or many objects.
 */
package net.obsavex.cloud.word.service.report;

import java.io.Serializable;
import java.util.List;

import net.obsavex.cloud.word.model.report.CrRoleObjectPermission;
import net.obsavex.cloud.word.service.BaseServiceI;

public interface CrRoleObjectPermissionServiceI extends BaseServiceI<CrRoleObjectPermission> {

    /**
     * Returns a single record for the exact role, object and type. findRoleObjectPermissionBy
     * takes the same three arguments but returns a list.
     */
    CrRoleObjectPermission getRoleObjectPermissionBy(String roleId, String objectId, String permissionType);

    List<CrRoleObjectPermission> getRoleObjectPermissionBy(String roleId);

    /**
     * The two id lists are raw List types, so the compiler does not check their element type.
     */
    List<CrRoleObjectPermission> getRoleObjectPermissionsByParams(List objectIds, List roleIds, String textReadWrite);

    @Override
    void delete(CrRoleObjectPermission roleObjectPermission);

    @Override
    void update(CrRoleObjectPermission vo);

    @Override
    void saveOrUpdate(CrRoleObjectPermission vo);

    @Override
    Serializable save(CrRoleObjectPermission vo);

    List<CrRoleObjectPermission> findRoleObjectPermissionBy(String roleId, String objectId, String permissionType);

    void deletePermission(String roleId, String objectId);

    void deleteROPByObjectIds(String roleId, List<String> objectIds, String permissionType);

    void saveROPByObjectIds(String roleId, List<String> objectIds, String permissionType);

    void saveNewObjectPermission(String objectId, List<String> ids, List<String> roleIds, String permissionType);

    /**
     * 给多个角色添加权限
     *
     * @param roleIds
     * @param objectId
     * @param permissionType
     */
    void saveROPByRoleIds(List<String> roleIds, String objectId, String permissionType);

    /**
     * Overload that takes a raw list of object ids in place of one id and returns every match as a
     * list.
     */
    List<CrRoleObjectPermission> getRoleObjectPermissionBy(String roleId, List objectId, String permissionType);
}
