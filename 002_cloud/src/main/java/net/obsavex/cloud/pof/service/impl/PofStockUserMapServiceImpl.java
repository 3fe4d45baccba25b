/*
 * Looks up PofStockUserMap records by certificate and company fields. Each method binds named
 * parameters into an HQL query and returns the single result of BaseServiceImpl's getByHql.
 */
package net.obsavex.cloud.pof.service.impl;

import java.util.HashMap;
import java.util.Map;

import net.obsavex.cloud.pof.model.PofStockUserMap;
import net.obsavex.cloud.pof.service.PofStockUserMapServiceI;
import net.obsavex.cloud.word.service.impl.BaseServiceImpl;

import org.springframework.stereotype.Service;

@Service
public class PofStockUserMapServiceImpl extends
        BaseServiceImpl<PofStockUserMap> implements
        PofStockUserMapServiceI {


    /**
     * Certificate type, certificate id and company id must all match. The map keys must equal the
     * :names in the HQL exactly, or binding fails.
     */
    @Override
    public PofStockUserMap getByPofStockUserMap(String cType,
                    String cId, String companyId) {
        String hql = "from PofStockUserMap where certificateId=:certificateId and certificateType =:certificateType and companyId=:companyId";
        // 定义Map，传输查询参数值
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("certificateType", cType);
        params.put("certificateId", cId);
        params.put("companyId", companyId);
        return this.getByHql(hql, params);
    }

    /**
     * Matches on certificate type and id regardless of company, so it suits callers that do not
     * know the company yet.
     */
    @Override
    public PofStockUserMap getByCertificate(
                    String cType, String cId) {
        String hql = "from PofStockUserMap where certificateId=:certificateId and certificateType =:certificateType";
        // 定义Map，传输查询参数值
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("certificateType", cType);
        params.put("certificateId", cId);
        return this.getByHql(hql, params);
    }

    /**
     * Matches on company id alone, ignoring certificate fields.
     */
    @Override
    public PofStockUserMap getBycompanyId(String companyId) {
        String hql = "from PofStockUserMap where companyId=:companyId";
        // 定义Map，传输查询参数值
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("companyId", companyId);
        return this.getByHql(hql, params);
    }
}
