/*
 * Holds the parser's options: debug turns on console dumps of parse trees and collected values,
 * and updateContent is read through ParseContext.isUpdate.
 */
package net.obsavex.cloud.word.parser;

/**
 * 内容解析选项
 */
public class ParseOption {
    private boolean debug = false;
    private boolean updateContent;

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public boolean isUpdateContent() {
        return updateContent;
    }

    public void setUpdateContent(boolean updateContent) {
        this.updateContent = updateContent;
    }
}
