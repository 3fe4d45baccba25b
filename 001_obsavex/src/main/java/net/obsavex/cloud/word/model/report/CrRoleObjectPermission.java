/*
 * Maps cr_role_object_permission, where each row grants a permission string to a role on one
 * object id, keyed by a string id.
 */
package net.obsavex.cloud.word.model.report;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.springframework.util.StringUtils;

@Entity
@Table(name = "cr_role_object_permission")
@DynamicInsert(true)
@DynamicUpdate(true)
public class CrRoleObjectPermission {
    private String id;
    private String roleId;
    private String objectId;
    private String permission;

    public CrRoleObjectPermission() {
    }

    /**
     * Leaves id unset, so the key comes from the fallback in getId.
     */
    public CrRoleObjectPermission(String roleId, String objectId, String permission) {
        this.roleId = roleId;
        this.objectId = objectId;
        this.permission = permission;
    }

    @Id
    @Column(name = "id", unique = true, nullable = false)
    public String getId() {
        // An empty id yields a fresh random UUID, but it is not stored, so two calls on the same
        // unset instance return different values; under property access the persistence provider
        // reads this getter to get the key.
        return StringUtils.isEmpty(id) ? UUID.randomUUID().toString() : id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Column(name = "role_id")
    public String getRoleId() {
        return roleId;
    }


    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    @Column(name = "object_id")
    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    @Column(name = "permission")
    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }
}
