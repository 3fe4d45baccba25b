package net.obsavex.cloud.word.service.report;

import java.security.Key;
import java.util.List;
import java.util.Map;

import net.obsavex.cloud.word.model.report.CrTrustee;
import net.obsavex.cloud.word.service.BaseServiceI;
import net.obsavex.cloud.word.service.ClearCacheCallback;
import net.obsavex.cloud.html.autocalc.Pair;

/**
 * 机构信息
 */
public interface CrTrusteeServiceI extends BaseServiceI<CrTrustee>, ClearCacheCallback {
    /**
     * 获取当前租户信息.
     *
     * @param namespaceId 租户ID
     * @param userName    用户名
     * @return 当前租户信息
     */
    List<Map> getCrTrusteeList(String namespaceId, String userName);

    /**
     * 根据用户Id获取用户信息.
     *
     * @param trusteeId 用户Id
     * @return the CrTrustee by id
     */
    CrTrustee getCrTrusteeById(String trusteeId);

    /**
     * 当前用户名是否存在.
     *
     * @param trusteeName 用户名
     * @return true or false
     */
    boolean hasCrTrusteeByName(String trusteeName);

    /**
     * 根据用户Id删除用户.
     *
     * @param trusteeId 用户id
     * @return the boolean<br/>
     */
    boolean deleteCrTrusteeById(String trusteeId);

    /**
     * Find by id.
     *
     * @param trusteeId The Trustee ID.
     * @return the trustee.
     */
    CrTrustee findCrTrusteeById(final String trusteeId);

    /**
     * Find by user name.
     *
     * @param userName User Name.
     * @return the trustee.
     */
    CrTrustee findByUserName(final String userName);

    /**
     * 获取秘钥.
     *
     * @param userId the userId
     * @return Pair<Key,String> private key and public key.
     */
    Pair<Key, String> getKey(final String userId);

    /**
     * 获取秘钥.
     *
     * @param userId the userId
     * @return the sm 2 key
     */
    String getSM2Key(final String userId);

    /**
     * 给当前用户生成秘钥.
     *
     * @param userId the user id
     * @return the byte[]
     */
    byte[] updatePrivateKey(final String userId) throws Exception;

    /**
     * 给服务器生成秘钥.
     *
     * @param userId the user id
     * @return the java.lang. string
     */
    String updateServerSM2Key(final String userId) throws Exception;

    /**
     * 清理 cache 中的用户 缓存.
     */
    void clearUserCache();
}
