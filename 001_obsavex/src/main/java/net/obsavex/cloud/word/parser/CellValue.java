package net.obsavex.cloud.word.parser;

/**
 * 单元格所分析的数值信息.
 */
public class CellValue extends NlpValue {

}
