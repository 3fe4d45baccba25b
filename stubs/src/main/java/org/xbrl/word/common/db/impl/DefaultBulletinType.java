// Stand-in for the maker's org.xbrl.word.common.db.impl.DefaultBulletinType (library not served by any registry): the row of
// a bulletin type; the project's entity subclass maps the columns on its overriding getters.
package org.xbrl.word.common.db.impl;

import org.xbrl.word.common.db.IRow;

public class DefaultBulletinType implements IRow {
	private String typeId;
	private String typeCode;
	private String typeName;
	private boolean requiredBondCode;
	private boolean needCallBack;
	private String deptCode;

	public String getTypeId() {
		return typeId;
	}

	public void setTypeId(String typeId) {
		this.typeId = typeId;
	}

	public String getTypeCode() {
		return typeCode;
	}

	public void setTypeCode(String typeCode) {
		this.typeCode = typeCode;
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public boolean isRequiredBondCode() {
		return requiredBondCode;
	}

	public void setRequiredBondCode(boolean requiredBondCode) {
		this.requiredBondCode = requiredBondCode;
	}

	public boolean isNeedCallBack() {
		return needCallBack;
	}

	public void setNeedCallBack(boolean needCallBack) {
		this.needCallBack = needCallBack;
	}

	public String getDeptCode() {
		return deptCode;
	}

	public void setDeptCode(String deptCode) {
		this.deptCode = deptCode;
	}
}
