package net.obsavex.cloud.word.service.report;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import net.obsavex.cloud.word.model.report.CrStory;
import net.obsavex.cloud.word.service.BaseServiceI;

/**
 * 时间轴.
 */
public interface CrStoryServiceI extends BaseServiceI<CrStory> {
    /**
     * 获取时间轴事件.
     *
     * @param group     用户组名
     * @param start     The Start Date.
     * @param end       The End Date.
     * @param typeArray 事件类型集合
     * @return the list
     */
    List<CrStory> find(String group, Date start, Date end, String[] typeArray) throws IOException;

    /**
     * Find story types.
     *
     * @param group 用户ID
     * @param start The Begin.
     * @param end   The End.
     * @return the collection
     */
    Collection<String> findStoryTypes(String group, Date start, Date end);
}
