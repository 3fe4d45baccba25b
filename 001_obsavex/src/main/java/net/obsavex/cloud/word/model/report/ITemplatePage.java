package net.obsavex.cloud.word.model.report;

/**
 * Anything that exposes a page id; TemplatePage copies from it.
 */
public interface ITemplatePage {
    String  getPageId();
}
