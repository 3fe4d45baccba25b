package net.obsavex.cloud.word.service.report;

import java.util.List;

import net.obsavex.cloud.word.model.report.CrTemplateTag;
import net.obsavex.cloud.word.service.BaseServiceI;

/**
 * The Interface TemplateTagService.
 */
public interface CrTemplateTagService extends BaseServiceI<CrTemplateTag> {

    /**
     * 查询用户tab权限列表.
     *
     * @param userName 用户名
     * @return 用户tab权限表
     */
    List<CrTemplateTag> getTagInfo(String userName);

    /**
     * 根据模板Id和标签Id查询实体数据.
     *
     * @param templateId    模板Id
     * @param templateTagId 标签Id
     * @return the by id
     */
    CrTemplateTag getById(String templateId, String templateTagId);
}
