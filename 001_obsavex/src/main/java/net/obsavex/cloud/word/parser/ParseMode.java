package net.obsavex.cloud.word.parser;

/**
 * 解析模式
 */
public enum ParseMode {
    /**
     * 不进行内容处理
     */
    None,

    /**
     * 标签化内容
     */
    Simple,

    /**
     * 解析内容及数值
     */
    NLP;
}
