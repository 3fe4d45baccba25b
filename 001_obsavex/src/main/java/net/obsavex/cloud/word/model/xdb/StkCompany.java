/*
 * Holds one listed company for a list view and has no persistence mapping. equals and hashCode use
 * only companyId, so two instances with the same id count as the same element in sets and maps
 * whatever their names, user or flag.
 */
package net.obsavex.cloud.word.model.xdb;

/**
 * 上市公司信息 （用于上市公司列表）
 */
public class StkCompany {
	private String companyId; // 公司ID
	private String companyName; // 公司名称
	private String companyType;// 公司类型
	private String companyPinyin;// 公司拼音
	private String userName;// 当前登录用户
	/**
	 * Starts at 0 for each new instance; only setIsFlag changes it.
	 */
	private int isFlag = 0;

	public String getCompanyId() {
		return companyId;
	}

	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getCompanyType() {
		return companyType;
	}

	public void setCompanyType(String companyType) {
		this.companyType = companyType;
	}

	public String getCompanyPinyin() {
		return companyPinyin;
	}

	public void setCompanyPinyin(String companyPinyin) {
		this.companyPinyin = companyPinyin;
	}

	public int getIsFlag() {
		return isFlag;
	}

	public void setIsFlag(int isFlag) {
		this.isFlag = isFlag;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	@Override
	public int hashCode() {
		// A null id hashes to 0, which matches equals treating two null ids as equal.
		return this.companyId != null ? this.companyId.hashCode() : 0;
	}

	@Override
	public boolean equals(Object obj) {
		if (super.equals(obj)) {
			return true;
		}
		if (obj == this) {
			return true;
		}
		if (obj != null && obj instanceof StkCompany) {
			String id = ((StkCompany) obj).getCompanyId();
			// Null-safe comparison: two companies whose ids are both null count as equal.
			if (this.companyId == null ? id == null : this.companyId.equals(id)) {
				return true;
			}
		}
		return false;
	}
}
