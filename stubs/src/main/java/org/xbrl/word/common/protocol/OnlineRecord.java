// Stand-in for the maker's org.xbrl.word.common.protocol.OnlineRecord (library not served by any registry): a
// validation that was taken in and may have to be done again after a restart. Two records are equal when they name
// the same validation (validate id, bulletin id and company).
package org.xbrl.word.common.protocol;

public class OnlineRecord {
	private String requestId;
	private String validateId;
	private String bulletinId;
	private String company;
	private String validateDir;

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public String getValidateId() {
		return validateId;
	}

	public void setValidateId(String validateId) {
		this.validateId = validateId;
	}

	public String getBulletinId() {
		return bulletinId;
	}

	public void setBulletinId(String bulletinId) {
		this.bulletinId = bulletinId;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getValidateDir() {
		return validateDir;
	}

	public void setValidateDir(String validateDir) {
		this.validateDir = validateDir;
	}

	private static boolean same(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof OnlineRecord))
			return false;
		OnlineRecord o = (OnlineRecord) obj;
		return same(validateId, o.validateId) && same(bulletinId, o.bulletinId) && same(company, o.company);
	}

	@Override
	public int hashCode() {
		int h = validateId == null ? 0 : validateId.hashCode();
		h = 31 * h + (bulletinId == null ? 0 : bulletinId.hashCode());
		return 31 * h + (company == null ? 0 : company.hashCode());
	}
}
