/*
 * Change-history entry for a company, stored in cr_company_his with a registered item, its content
 * and a date. The owning CrCompany itself serves as the identifier through a one-to-one join on
 * comp_id, and equality and hashing both follow that company's id.
 */
package net.obsavex.cloud.word.model.report;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

/**
 * 变更历史信息
 */

@Entity
@Table(name = "cr_company_his", schema = "")
@DynamicInsert(true)
@DynamicUpdate(true)
public class CrCompanyHis implements Serializable {

	private static final long serialVersionUID = 1L;

	private CrCompany company;

	private Date andate;

	private String regItem;

	private String regContent;

	private int hashCode;

	public CrCompanyHis() {
	}

	/**
	 * Because the association is the key, the company must be set before saving, and under this
	 * mapping the table holds at most one row per comp_id.
	 */
	@Id
	@OneToOne()
	@JoinColumn(name="comp_id")
	public CrCompany getCompany() {
		return this.company;
	}

	public void setCompany(CrCompany company) {
		this.company = company;
	}

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "andate", length = 7)
	public Date getAndate() {
		return this.andate;
	}

	public void setAndate(Date andate) {
		this.andate = andate;
	}

	@Column(name = "reg_item")
	public String getRegItem() {
		return this.regItem;
	}

	public void setRegItem(String regItem) {
		this.regItem = regItem;
	}

	@Column(name = "reg_content")
	public String getRegContent() {
		return this.regContent;
	}

	public void setRegContent(String regContent) {
		this.regContent = regContent;
	}

	@Override
	public int hashCode() {
		return company != null ? company.getId().hashCode() : 0;
	}

	/**
	 * Compares only company ids, null-safely via StringUtils.equals. If either side has no
	 * company, the result is false.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof CrCompanyHis) {
			CrCompanyHis his = (CrCompanyHis) obj;
			if (his.company != null && this.company != null
					&& StringUtils.equals(his.company.getId(), this.company.getId())) {
				return true;
			}
		}
		return false;
	}

}
