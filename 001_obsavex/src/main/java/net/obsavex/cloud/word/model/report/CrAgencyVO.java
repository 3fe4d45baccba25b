/*
 * Carries an agency's id, name and main account id together with mainAccName, which CrAgency.clone
 * leaves unset, so the caller has to fill it in separately.
 */
package net.obsavex.cloud.word.model.report;

/**
 * Non-persistent view of an agency with the display name of its main account.
 */
public class CrAgencyVO {

	private String id;

	private String name;

	private String mainAccid;

	/**
	 * Stays null until set, because nothing in this class derives it from mainAccid.
	 */
	private String mainAccName;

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

	public String getMainAccid() {
		return mainAccid;
	}

	public void setMainAccid(String mainAccid) {
		this.mainAccid = mainAccid;
	}

	public String getMainAccName() {
		return mainAccName;
	}

	public void setMainAccName(String mainAccName) {
		this.mainAccName = mainAccName;
	}
}
