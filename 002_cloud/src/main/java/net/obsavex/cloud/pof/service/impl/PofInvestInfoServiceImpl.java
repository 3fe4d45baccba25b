/*
 * Looks up PofInvestInfo records by building HQL queries with named parameters. Each query runs
 * through BaseServiceImpl, using getByHql for a single result or find for a list.
 */
package net.obsavex.cloud.pof.service.impl;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obsavex.cloud.pof.model.PofInvestInfo;
import net.obsavex.cloud.pof.service.PofInvestInfoServiceI;
import net.obsavex.cloud.word.service.impl.BaseServiceImpl;

import org.springframework.stereotype.Service;

@Service
public class PofInvestInfoServiceImpl extends
        BaseServiceImpl<PofInvestInfo> implements
        PofInvestInfoServiceI {


    /**
     * Matches on all five fields at once. Parameters are bound by map key, so the HQL names and
     * the put keys must stay in step.
     */
    @Override
    public PofInvestInfo getByPofInvestInfo(String cType,
                    String cId, String companyId, String stockCode,
                    Date reportDate) {
        String hql = "from PofInvestInfo where certificateId=:certificateId and certificateType =:certificateType and companyId=:companyId "
                        + "and stockCode=:stockCode and reportDate=:reportDate";
        // 定义Map，传输查询参数值
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("certificateType", cType);
        params.put("certificateId", cId);
        params.put("companyId", companyId);
        params.put("stockCode", stockCode);
        params.put("reportDate", reportDate);
        return this.getByHql(hql, params);
    }

    /**
     * Matches on certificate type and id only, ignoring company, stock code and report date.
     */
    @Override
    public PofInvestInfo getByCertificate(
                    String cType, String cId) {
        String hql = "from PofInvestInfo where certificateId=:certificateId and certificateType =:certificateType";
        // 定义Map，传输查询参数值
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("certificateType", cType);
        params.put("certificateId", cId);
        return this.getByHql(hql, params);
    }

    /**
     * Matches on company id alone.
     */
    @Override
    public PofInvestInfo getBycompanyId(String companyId) {
        String hql = "from PofInvestInfo where companyId=:companyId";
        // 定义Map，传输查询参数值
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("companyId", companyId);
        return this.getByHql(hql, params);
    }

    @Override
    public List<PofInvestInfo> getPofInvestInfo(String code, Date date) {
        // Stock codes are stored pipe-delimited, and the code must sit between two pipes: "AB"
        // matches "|CD|AB|" but not "AB|CD|". The report date must be equal, not within a range.
        String hql="from PofInvestInfo where  stockCodes like '%|'||:stockCodes ||'|%' and reportDate=:reportDate";
        // 定义Map，传输查询参数值
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("stockCodes", code);
        params.put("reportDate", date);
        return this.find(hql, params);
    }

}
