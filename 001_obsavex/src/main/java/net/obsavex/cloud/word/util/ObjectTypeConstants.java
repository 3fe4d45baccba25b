/*
 * Pairs each object kind with a numeric object type, 1 to 7 in declaration order, and a meta type
 * that is 1 only for CR_REPORT.
 */
package net.obsavex.cloud.word.util;

public enum ObjectTypeConstants {

	CR_TEMPLATE(1, 0), //多文档模板对象
	CR_REPORT(2, 1), //实例文件
	CR_TEMPLATE_PAGE_CODE(3, 0), //单文档模板对象 
	CR_TEMPLATE_VERSION(4, 0), //标准模板版本号
	CR_REPORT_VERSION(5, 0), //实例文件版本号
	CR_TASK_TPL_PROXY(6, 0), // 任务关联的模板
	CR_TEMPLATE_FROM_XDB_WORD(7,0);

	private final int objectType;
	private final int metaType;

	public int getOjectType() {
		return objectType;
	}

	public int getMetaType() {
		return metaType;
	}

	/**
	 * The second argument is stored as metaType.
	 */
	ObjectTypeConstants(int object, int accessControl) {
		this.objectType = object;
		this.metaType = accessControl;
	}
}
