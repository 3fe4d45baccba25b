package net.obsavex.cloud.word.model.report;

import java.io.Serializable;

/**
 * A company as cached in the Redis company hash (id, name, main account).
 */
public class CompanyInfo implements OrgBase, Serializable {

	/**
	 * Kept at 1 so values already serialized into the company hash still deserialize; changing it
	 * makes reading those values fail.
	 */
	private static final long serialVersionUID = 1L;

	private String id;

	private String name;

	private String mainAccId;

	@Override
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getMainAccId() {
		return mainAccId;
	}

	public void setMainAccId(String mainAccId) {
		this.mainAccId = mainAccId;
	}
}
