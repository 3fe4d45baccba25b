package net.obsavex.cloud.word.query;

/**
 * 查询对象类型：
 * COMPANY公司对象
 * STOCK证券对象
 */
public enum QueryTargetType {
    /**
     * DEFAULT is neither company nor stock, so QueryResponse skips filling for it and adds no id
     * keys.
     */
    DEFAULT,
	COMPANY,
	STOCK
}
