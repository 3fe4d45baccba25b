/*
 * Company record stored in cr_company. All mapping sits on the getters, so Hibernate reads and
 * writes each column through them. Dynamic insert and update keep null or unchanged columns out of
 * the generated SQL. The data_from getter can replace the stored value with a process-wide
 * setting. companyCode is an unmapped alias for neeqCode, and two methods build CrCompanyVO views
 * from company data.
 */
package net.obsavex.cloud.word.model.report;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import net.obsavex.cloud.word.util.TimerTaskConfigUtil;

import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

/**
 * 公司信息实体产关联上财报的公司信息实体，也可作为公司查询结果实
 * 有些字段数据库中没有，通过属性上的Transient来标识其不是数据库中的字
 *
 */
@Entity
@Table(name = "cr_company", schema = "")
@DynamicInsert(true)
@DynamicUpdate(true)
public class CrCompany {
	private String id;

	private Integer type;

	private String neeqCode;

	private String neeqName;

	private Date ssdate;

	private Date createdDate;

	private String industryCode;

	private String mainAccId;

	private String agencyId;
	
	private String dataFrom;

	public CrCompany() {}

	/**
	 * The key has no generator, so a caller must assign a comp_id of at most 36 characters before
	 * the entity is saved.
	 */
	@Id
	@Column(name = "comp_id", unique = true, nullable = false, length = 36)
	public String getId() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	/**
	 * Whenever TimerTaskConfigUtil.TRANS_FORM is non-empty it wins over the field. Because
	 * Hibernate reads mapped values through this getter, that setting is also what gets written to
	 * data_from, and a value passed to setDataFrom is then ignored for both reads and saves.
	 */
	@Column(name = "data_from", length = 10)
	public String getDataFrom() {
		if(!StringUtils.isEmpty(TimerTaskConfigUtil.TRANS_FORM)){
			return TimerTaskConfigUtil.TRANS_FORM;
		}
		return this.dataFrom;
	}

	public void setDataFrom(String dataFrom) {
		this.dataFrom = dataFrom;
	}
	
	@Column(name = "type")
	public Integer getType() {
		return this.type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	@Column(name = "neeq_code")
	public String getNeeqCode() {
		return this.neeqCode;
	}

	public void setNeeqCode(String neeqCode) {
		this.neeqCode = neeqCode;
	}

	/**
	 * Marked Transient so Hibernate does not map a second column; the getter and setter both use
	 * the same neeqCode field as getNeeqCode.
	 */
	@Transient()
	public String getCompanyCode() {
		return this.neeqCode;
	}

	@Transient()
	public void setCompanyCode(String neeqCode) {
		this.neeqCode = neeqCode;
	}
	
	
	
	@Column(name = "neeq_name")
	public String getNeeqName() {
		return this.neeqName;
	}

	public void setNeeqName(String neeqName) {
		this.neeqName = neeqName;
	}

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "ssdate", length = 7)
	public Date getSsdate() {
		return this.ssdate;
	}

	public void setSsdate(Date ssdate) {
		this.ssdate = ssdate;
	}

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "created_date", length = 7)
	public Date getCreatedDate() {
		return this.createdDate;
	}

	public void setCreatedDate(Date createdDate) {
		this.createdDate = createdDate;
	}
	
	@Column(name = "main_acc_id")
	public String getMainAccId() {
		return mainAccId;
	}

	public void setMainAccId(String mainAccId) {
		this.mainAccId = mainAccId;
	}
	
	@Column(name = "agency_id")
	public String getAgencyId() {
		return agencyId;
	}

	public void setAgencyId(String agencyId) {
		this.agencyId = agencyId;
	}
	
	@Column(name = "industry_code")
	public String getIndustryCode() {
		return this.industryCode;
	}

	public void setIndustryCode(String industryCode) {
		this.industryCode = industryCode;
	}

	
	/**
	 * Copies from the argument, not from this instance. A null argument yields an empty VO, and
	 * dataFrom is not carried over.
	 */
	public CrCompanyVO clone(CrCompany crCompany) {
		CrCompanyVO vo = new CrCompanyVO();
		if(crCompany != null) {
			vo.setAgencyId(crCompany.getAgencyId());
			vo.setCreatedDate(crCompany.getCreatedDate());
			vo.setId(crCompany.getId());
			vo.setIndustryCode(crCompany.getIndustryCode());
			vo.setMainAccId(crCompany.getMainAccId());
			vo.setNeeqCode(crCompany.getNeeqCode());
			vo.setNeeqName(crCompany.getNeeqName());
			vo.setSsdate(crCompany.getSsdate());
			vo.setType(crCompany.getType());
		}
		return vo;
	}

	/**
	 * Builds a lighter view of this company with only id, code and name; every other field of the
	 * VO stays null.
	 */
	public CrCompanyVO createSelectableComp() {
		CrCompanyVO vo = new CrCompanyVO();
		vo.setId(getId());
		vo.setNeeqCode(getNeeqCode());
		vo.setNeeqName(getNeeqName());
		return vo;
	}

}
