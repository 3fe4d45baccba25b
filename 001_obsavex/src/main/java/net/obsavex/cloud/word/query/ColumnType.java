package net.obsavex.cloud.word.query;

/**
 * 
 * 列类型
 * 
 */
public enum ColumnType {
	// 数字（流量，定量）
	NUMERIC,

	// 数字（时点，指标）
	NUMBER, 
	
	// 字符（文本）
	VARCHAR
}
