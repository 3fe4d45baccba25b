/*
 * Pairs a report's id and name with the code and name of its company. The class has no persistence
 * mapping and does no checks, so every field stays null until set.
 */
package net.obsavex.cloud.word.model.report;

/**
 * A report with the code and name of its company, for selection lists.
 */
public class CrReportCompanyVO {

	private String id;
	private String name;
	private String companyCode;
	private String companyName;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCompanyCode() {
		return companyCode;
	}

	public void setCompanyCode(String companyCode) {
		this.companyCode = companyCode;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}
}
