/*
 * Maps one agency row (id, name and the user id of its main account) and turns a given row into
 * the CrAgencyVO view.
 */
package net.obsavex.cloud.word.model.report;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

/**
 * 代办机构 cr_agency
 */
@Entity
@Table(name = "cr_agency", schema = "")
@DynamicInsert(true)
@DynamicUpdate(true)
public class CrAgency {

	private String id;

	private String name;

	/**
	 * 主账号 (sys_user.id)
	 */
	private String mainAccid;

	public CrAgency() {}

	/**
	 * The Java property is id but the column is agency_id, so HQL and criteria queries must use id
	 * while native SQL uses agency_id.
	 */
	@Id
	@Column(name = "agency_id", unique = true, nullable = false, length = 36)
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Column(name = "name", length = 200)
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Column(name = "main_acc_id", length = 36)
	public String getMainAccid() {
		return mainAccid;
	}

	public void setMainAccid(String mainAccid) {
		this.mainAccid = mainAccid;
	}

	/**
	 * Copies from the argument, not from this; a null argument yields an empty VO.
	 */
	public CrAgencyVO clone(CrAgency agency) {
		CrAgencyVO vo = new CrAgencyVO();
		// This check keeps a null agency from throwing. The VO then keeps every field null,
		// including mainAccName, which this method never sets.
		if (agency != null) {
			vo.setId(agency.getId());
			vo.setName(agency.getName());
			vo.setMainAccid(agency.getMainAccid());
		}
		return vo;
	}
}
