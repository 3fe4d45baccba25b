package net.obsavex.cloud.word.service.report;

import java.util.List;
import java.util.Map;

import net.obsavex.cloud.word.model.report.ConvertXbrl;
import net.obsavex.cloud.word.model.report.CrRuleValue;
import net.obsavex.cloud.word.service.BaseServiceI;
import net.obsavex.cloud.word.service.IdentifierService;

import org.xbrl.word.report.ValidateResult;

public interface CrRuleValueServiceI extends BaseServiceI<CrRuleValue> {

    /**
     * 根据报表的id，查找所有的属性值.
     *
     * @param reportId 报表id
     * @return 属性值
     */
    List<CrRuleValue> findByReportId(String reportId);

    /**
     * Find auto review by report id.
     *
     * @param reportId 报表id
     * @return Map<ruleItemId, CrRuleValue>                    指定类型机器审核数据
     */
    Map<String, CrRuleValue> findAutoReviewByReportId(String reportId);

    /**
     * 删除自动审核.
     *
     * @param reportId 报表id
     */
    void deleteAutoReviewByReportId(String reportId);

    /**
     * 根据报表id获取合并的获取合并的ruleValue集合.
     *
     * @param reportId 报表id
     * @return 数据
     */
    Map<String, CrRuleValue> findMergedRuleValueByReportId(String reportId);

    /**
     * 根据报表id，项目id和类型，查询数据.
     *
     * @param reportId 报表id
     * @param itemId   项目ID
     * @param userId   用户ID
     * @return 数据
     */
    CrRuleValue getByProperty(String reportId, String itemId, String userId);

    /**
     * 查询转换信息.
     *
     * @param id 转换ID
     * @return 转换信息
     */
    List<ConvertXbrl> findInfo(String id);

    /**
     * 保存转换信息.
     *
     * @param info 转换信息实体
     */
    void saveInfo(ConvertXbrl info);

    /**
     * 根据DTS校验保存信息.
     *
     * @param validateResult      DTS规则校验结果
     * @param reportId            The Document Id.
     * @param mappingService      the mapping service<br/>
     *                            映射服务类
     */
    void saveValidateInfo(ValidateResult validateResult, String reportId, IdentifierService mappingService);

    /**
     * 根据reportId删除校验id.
     *
     * @param reportId 报表id
     */
    void deleteValidateInfo(String reportId);
}
