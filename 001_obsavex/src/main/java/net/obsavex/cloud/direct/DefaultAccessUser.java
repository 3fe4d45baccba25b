/*
 * Plain mutable AccessUser bean that can be filled from a CrTrustee or through its setters.
 */
package net.obsavex.cloud.direct;

import net.obsavex.cloud.word.model.report.CrTrustee;

public class DefaultAccessUser implements AccessUser {
    private String userName;
    private String userPwd;
    private String id;
    private boolean enabled;

    /**
     * Copies the four values the trustee returns at construction time, so later changes to the
     * trustee are not seen here. A null trustee throws NullPointerException.
     */
    public DefaultAccessUser(CrTrustee t) {
        userName = t.getUserName();
        userPwd = t.getUserPwd();
        id = t.getId();
        enabled = t.isEnabled();
    }

    /**
     * Leaves the name, password and id null and enabled false until the setters are called.
     */
    public DefaultAccessUser() {
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean newEnabled) {
        this.enabled = newEnabled;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String newUserName) {
        this.userName = newUserName;
    }

    public String getUserPwd() {
        return userPwd;
    }

    public void setUserPwd(String newUserPwd) {
        this.userPwd = newUserPwd;
    }

    public String getId() {
        return id;
    }

    public void setId(String newId) {
        this.id = newId;
    }

}
