package net.obsavex.cloud.word.service.report;

import java.util.List;

import net.obsavex.cloud.word.model.report.CrRuleItem;
import net.obsavex.cloud.word.service.BaseServiceI;

/**
 * 业务映射项目的规则值.
 */
public interface CrRuleItemServiceI extends BaseServiceI<CrRuleItem> {

    /**
     * 根据模板ID，查找item的rule集合.
     *
     * @param templateId 模板ID
     * @return item 的rule集合
     */
    List<CrRuleItem> findByTemplateId(String templateId);

    /**
     * 根据多个item的Id，查找item的rule集合.
     *
     * @param itemIds 多个item的Id"1,2,3,4"
     * @return item 的rule集合
     */
    List<CrRuleItem> findByItemIds(String itemIds);

    /**
     * 根据单据id，获取此单据下的所有业务参数.
     *
     * @param templateId 单据Id
     * @return 所有业务参数
     */
    List<CrRuleItem> findAllItems(String templateId);

    /**
     * Find by item model ids.
     *
     * @param modelId 模型名
     * @param itemId  维度ID
     * @return the list
     */
    List<CrRuleItem> findByItemModelIds(String modelId, String itemId);

    /**
     * Find by item model ids.
     *
     * @param formulaDataSource 模型名
     * @param itemIds           ids
     * @return the list
     */
    List<CrRuleItem> findByItemModelIds(String formulaDataSource, List<String> itemIds);
}
