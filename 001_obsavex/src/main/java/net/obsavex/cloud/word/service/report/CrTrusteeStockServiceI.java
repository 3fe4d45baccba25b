package net.obsavex.cloud.word.service.report;

import java.util.List;
import java.util.Set;

import net.obsavex.cloud.word.model.report.CrTrusteeStock;
import net.obsavex.cloud.word.service.BaseServiceI;

/**
 * 托管的股票
 */
public interface CrTrusteeStockServiceI extends BaseServiceI<CrTrusteeStock> {

    /**
     * 取个人可以查看的股票列表
     *
     * @param group
     */
    Set<String> getStocksByTrustee(String group);

    /**
     * 根据 证券ID 获取 托管的股票.
     *
     * @param stockId the stockId
     * @return trustee stock
     */
    CrTrusteeStock getByStock(final String stockId);

    /**
     * 根据 基金经理ID 和 证券ID 获取 托管的股票.
     *
     * @param stockId   the stockId
     * @param trusteeId The Trustee Id.
     * @return trustee stock
     */
    CrTrusteeStock getByStockCodeTrustee(final String stockId, final String trusteeId);

    /**
     * boolean 是否允许当前托管.
     *
     * @param stockId   the stockId ,如果为null返回false
     * @param trusteeId TrusteeId,如果为null返回false
     * @return boolean boolean<br /> true or false
     */
    boolean isTrusteeEnable(final String stockId, final String trusteeId);

    /**
     * 托管权限.
     *
     * @param group     当前用户
     * @param stockId   the stockId
     * @param trusteeId Trustee Id.
     * @return Trustee authorize.
     */
    TrusteeAuthorizeResult isAuthorized(final String group, final String stockId, final String trusteeId);

    /**
     * Get authorized Fund Info By User.
     *
     * @param trusteeId the trustee ID
     * @param userId    the User ID
     * @return fund code list.
     */
    List<String> getAuthorizedFundCodes(final String trusteeId, final String userId);
}
