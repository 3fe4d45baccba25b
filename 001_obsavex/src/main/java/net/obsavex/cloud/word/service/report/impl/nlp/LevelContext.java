/*
 * Holds one outline node tree. NlpContext carries it through its levelContext property.
 */
package net.obsavex.cloud.word.service.report.impl.nlp;

import org.xbrl.word.tagging.OutlineTree;

/**
 * @ClassName LevelContext
 * @desc 目录节点上下文
 */
public class LevelContext {

    /**
     * 目录节点树
     */
    private OutlineTree outline;

    public OutlineTree getOutline() {
        return outline;
    }

    public void setOutline(OutlineTree outline) {
        this.outline = outline;
    }
}
