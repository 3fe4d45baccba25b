/*
 * Collects the string keys shared by the report processing code. They name entries in request maps
 * and caches, and options such as keeping intermediate objects, target pages and tables, progress
 * callbacks and comparison validation. Code matches on the text of a value, not on the constant's
 * name, and the two can differ. Changing a value therefore breaks every place that stored or looks
 * up the old text.
 */
package net.obsavex.cloud.word.service.report.impl;

import net.obsavex.cloud.html.validation.HtmlProcessContext;

public interface ProcessConstants {
    static final String REFRESH_COMPARE_REPORT_DATA = "REFRESH_COMPARE_REPORT_DATA";
    /**
     * 保留XbrlInstance
     * */
    static final String KEEP_XBRL_INSTANCE = "KEEP_XBRL_INSTANCE";
    /**
     * 保留HtmlProcessContext
     * */
    static final String KEEP_HTML_PROCESS_CONTEXT = "KEEP_HTML_PROCESS_CONTEXT";
    /**
     * 保留HtmlReport
     * */
    static final String KEEP_HTML_REPORT = "KEEP_HTML_REPORT";
    /**
     * 保留CrReport
     * */
    static final String KEEP_CR_REPORT = "KEEP_CR_REPORT";
    
    
    /**
     * 使用缓存页面
     * */
    static final String USAGE_CACHED_PAGE = "USAGE_CACHED_PAGE";
    /**
     * 对应 HtmlReport.targetPageIds
     * */
    static final String TARGET_PAGE_IDS = "TARGET_PAGE_IDS";
    /**
     * 通知哪些表发生了变化, 对应 CR_TABLE
     * */
    static final String TARGET_TABLE_NAMES = "TARGET_TABLE_NAMES";
    
    /**
     * 通知CR_REPORT数据修改, 只更新数据
     * */
    static final String REPORT_TARGET_ACTION = "_TARGET_ACTION";
    
    /**
     * 更新进度
     * */
    static final String PROGRESS_CALLBACK = "PROGRESS_CALLBACK";
    
    /**
     * 当存在cmp方案时, 校验cmp方案
     * */
    static final String VALIDATE_WITH_CMP = "VALIDATE-WITH-CMP";
    
    
    /**
     * The value is "XBRL", not the constant's name, so lookups must go through the constant.
     */
    static final String XBRL_INSTANCE = "XBRL";
    
    
    /**
     * The key is the fully qualified class name of HtmlProcessContext, so it changes if that class
     * is moved or renamed.
     */
    static final String HTML_PROCESS_CONTEXT =  HtmlProcessContext.class.getName();
    
    static final String HTML_REPORT = "HTML_REPORT";
    
    static final String CR_REPORT = "CR_REPORT";
    
    static final String VALIDATE_RESULT = "VALIDATE_RESULT";
    
    
    /**
     * 不输入到json文件
     * */
    static final String NO_JSON = "NO_JSON";
    
    static final String TUPLE_COUNT = "TUPLE_COUNT";
    
    static final String CMP_WHEN_EXISTS_CMP_SCHEME = "CMP_WHEN_EXISTS_CMP_SCHEME";
    
    static final String EXPORT_FILE_NAME ="EXPORT_FILE_NAME";
    
    /**
     * 用于程序缓存中的Key
     * */
    static final String CACHE = "CACHE";
    
    /**
     * 用于程序缓存中的Key, 缓存多个对象时缓存HtmlProcessContext
     * */
    static final String KEEY_REPORT_PROCESS_CONTEXT = "KEEY_REPORT_PROCESS_CONTEXT";
    
    
    /**
     * 用于请求Map中的Key, 缓存多个对象时缓存HtmlProcessContext
     * */
    static final String REPORT_PROCESS_CONTEXT = "REPORT_PROCESS_CONTEXT";
    
    /**
     * 缓存在内存中的DbTemplate
     * */
    static final String DB_TEMPLATE_ID = "DB_TEMPLATE_ID";
    
    
}
