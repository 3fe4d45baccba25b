package net.obsavex.cloud.word.service.report;

import java.util.List;

import net.obsavex.cloud.word.model.report.CrTemplateTree;
import net.obsavex.cloud.word.service.BaseServiceI;

/**
 * The Interface TemplateTreeService.
 */
public interface CrTemplateTreeService extends BaseServiceI<CrTemplateTree> {

    /**
     * 根据模板Id，是否显示属性,是否对租户静默查询树状属性.
     *
     * @param templateId 模板Id
     * @param isPrivate  静默查询
     * @return 树状属性
     */
    List<CrTemplateTree> getTemplateTreeList(String templateId, boolean isPrivate);

    /**
     * 根据模板Id查询树状结构.
     *
     * @param templateId 模板Id
     * @return 工作树隐藏属性
     */
    List<CrTemplateTree> getTemplateTreeList(String templateId);

    /**
     * To tree.
     *
     * @param list the list
     * @return the list
     */
    List<CrTemplateTree> coverToTree(List<CrTemplateTree> list);
}
