/*
 * Holds a trustee's id, name and main account id, which the constructor sets once with no setters
 * after it. The values are exposed through the OrgBase getters.
 */
package net.obsavex.cloud.pof.model;

import java.io.Serializable;

import net.obsavex.cloud.word.model.report.OrgBase;

public class TrusteeVO implements Serializable, OrgBase{

	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String mainAccId; // 主账户Id
	
	public TrusteeVO(String id, String name, String mainAccId) {
		this.id = id;
		this.mainAccId = mainAccId;
		this.name = name;
	}
	
	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getMainAccId() {
		return mainAccId;
	}

	
}
