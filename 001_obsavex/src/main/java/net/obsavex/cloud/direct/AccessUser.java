package net.obsavex.cloud.direct;

/**
 * 协会访问用户接口
 *
 */
public interface AccessUser {

    /**
     * 用户是否启用
     *
     * @return
     */
    boolean isEnabled();

    /**
     * 用户名
     *
     * @return
     */
    String getUserName();

    /**
     * 用户密码
     *
     * @return
     */

    String getUserPwd();

    /**
     * Id
     *
     * @return
     */
    String getId();
}
