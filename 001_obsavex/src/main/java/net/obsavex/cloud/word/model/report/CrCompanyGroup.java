/*
 * Named group of companies stored in cr_company_group, with its members linked through the join
 * table CR_COMPANY_REF_GROUP. Mapping is on the getters, so Hibernate goes through getId and
 * getCompanies when persisting. The id is created lazily the first time it is read, so a new group
 * can be saved without the caller assigning a key.
 */
package net.obsavex.cloud.word.model.report;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.UniqueConstraint;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.LazyCollection;
import org.hibernate.annotations.LazyCollectionOption;
import org.springframework.util.StringUtils;

@Entity
@Table(name = "cr_company_group", schema = ""
)
@DynamicInsert(true)
@DynamicUpdate(true)
public class CrCompanyGroup {

	private String id;

	/**
	 * Starts as an empty set, so members can be added to a fresh group without a null check.
	 */
	private Set<CrCompany> companies = new HashSet<CrCompany>(0);

	private String name;

	private Date createTime;

	private Date modifyTime;

	private String status;

	private String orgId;

	private String description;

	public CrCompanyGroup() {
	}

	@Column(name = "description", length=200)
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Column(name = "status", length=2)
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	@Column(name = "org_id", length=32)
	public String getOrgId() {
		return orgId;
	}

	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "create_time")
	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date startDate) {
		this.createTime = startDate;
	}

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "modify_time")
	public Date getModifyTime() {
		return this.modifyTime;
	}

	public void setModifyTime(Date modifyDate) {
		this.modifyTime = modifyDate;
	}

	@Column(name = "g_name", length = 200)
	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Spring's isEmpty treats both null and "" as missing. In that case a random UUID with its
	 * dashes stripped (32 hex characters, exactly the column length) is stored and returned. The
	 * first call therefore changes state, and later calls return the same value.
	 */
	@Id
	@Column(name = "g_id", nullable = false, unique = true, length = 32)
	public String getId() {
		if (StringUtils.isEmpty(id)) {
			id = UUID.randomUUID().toString().replace("-", "");
		}
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Lazy many-to-many: members load only when the set is touched inside a session. Saving or
	 * updating a group cascades to the companies in the set. Both Jackson annotations keep the set
	 * out of JSON, so serializing a group does not force that load. The join table declares each
	 * group and company pair unique, and neither join column is updatable.
	 */
	@JsonIgnore
	@com.fasterxml.jackson.annotation.JsonIgnore
	@ManyToMany(fetch = FetchType.LAZY)
	@Cascade(CascadeType.SAVE_UPDATE)
	@LazyCollection(LazyCollectionOption.TRUE)
	@JoinTable(name = "CR_COMPANY_REF_GROUP", schema = "", joinColumns = { @JoinColumn(name = "GROUP_ID", nullable = false, updatable = false) }, inverseJoinColumns = { @JoinColumn(name = "COMPANY_ID", nullable = false, updatable = false) }, uniqueConstraints = @UniqueConstraint(columnNames = {
			"GROUP_ID", "COMPANY_ID" }))
	public Set<CrCompany> getCompanies() {
		return this.companies;
	}

	public void setCompanies(Set<CrCompany> crCompanys) {
		this.companies = crCompanys;
	}

}
