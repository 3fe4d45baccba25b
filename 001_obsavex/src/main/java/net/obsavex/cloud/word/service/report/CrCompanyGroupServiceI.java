package net.obsavex.cloud.word.service.report;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.cloud.word.model.report.CrCompanyGroup;
import net.obsavex.cloud.word.service.BaseServiceI;

/**
 * Company groups, either all groups, those of one user, or those a company uses.
 */
public interface CrCompanyGroupServiceI extends BaseServiceI<CrCompanyGroup> {

    /**
     * 获取所有群组，
     * @return
     */
    List<CrCompanyGroup> findAllGroups();
    
    /**
     * 获取我的群组
     * @param userId
     * @return
     */
    List<CrCompanyGroup> getMyGroups(String userId);
    
    /**
     * 保存群组公司信息
     * @param group
     */
    void saveOrUpdate(CrCompanyGroup group, Set<String> companyIdSet);

    /**
     * Redeclared from BaseServiceI so it can be documented with the other group operations.
     */
    @Override
    void delete(CrCompanyGroup group);
    
    /**
     * 获取群组公司
     * @param paramsMap
     * @param begin
     * @param perSize
     * @return
     */
    List<CrCompanyGroup> getCompanyGroups(Map<String, Object> paramsMap, int begin, int perSize);

    /**
     * 获取当前企业所使用的群组列表信息
     * @param companyId
     * @return
     */
    List<CrCompanyGroup> getUsingGroups(String companyId);
}
