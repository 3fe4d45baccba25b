/*
 * Maps a named group of configurations to table XDB2_CONFIG_SETS, overriding DefaultConfigSet
 * accessors to attach column mappings. It owns the many-to-many with Xdb2ConfigInfo, so the rows
 * of join table XDB2_CONFIG_SET_FILES follow the contents of configList when the set is saved. The
 * dept code is kept out of the table mapping.
 */
package net.obsavex.cloud.word.model.xdb;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;

import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.xbrl.word.common.db.impl.DefaultConfigSet;

@Entity
@Table(name = "XDB2_CONFIG_SETS")
@DynamicInsert(true)
@DynamicUpdate(true)
public class Xdb2ConfigSet extends DefaultConfigSet {
	/**
	 * Starts empty rather than null, so a new set can take links at once.
	 */
	private Set<Xdb2ConfigInfo> configList = new HashSet<Xdb2ConfigInfo>();

	/**
	 * A blank stored id yields a new random UUID on each call without storing it; two reads before
	 * setConfigSetId gives a value can differ.
	 */
	@Override
	@Id
	@Column(name = "CONFIG_SET_ID", unique = true, nullable = false, length = 36)
	public String getConfigSetId() {
		if (!StringUtils.isBlank(super.getConfigSetId())) {
			return super.getConfigSetId();
		} else {
			return UUID.randomUUID().toString();
		}
	}

	@Override
	public void setConfigSetId(String configSetId) {
		super.setConfigSetId(configSetId);
	}

	@Override
	@Column(name = "REPORT_TYPE", length = 500)
	public String getReportType() {
		return super.getReportType();
	}

	@Override
	public void setReportType(String reportType) {
		super.setReportType(reportType);
	}

	@Override
	@Column(name = "INDUSTRY_CODE", length = 20)
	public String getIndustryCode() {
		return super.getIndustryCode();
	}

	@Override
	public void setIndustryCode(String industryCode) {
		super.setIndustryCode(industryCode);
	}

	/**
	 * The version date is kept as text of at most 20 characters, not as a date column.
	 */
	@Override
	@Column(name = "VERSION_DATE", length = 20)
	public String getVersionDate() {
		return super.getVersionDate();
	}

	@Override
	public void setVersionDate(String versionDate) {
		super.setVersionDate(versionDate);
	}

	@Override
	@Column(name = "CONFIG_SET_DESC", length = 500)
	public String getConfigSetDesc() {
		return super.getConfigSetDesc();
	}

	@Override
	public void setConfigSetDesc(String configSetDesc) {
		super.setConfigSetDesc(configSetDesc);
	}

	/**
	 * One-character column, so the flag value must fit in a single character.
	 */
	@Override
	@Column(name = "USE_DEFAULT_SET", length = 1)
	public String getUseDefaultSet() {
		return super.getUseDefaultSet();
	}

	@Override
	public void setUseDefaultSet(String useDefaultSet) {
		super.setUseDefaultSet(useDefaultSet);
	}

	/**
	 * This is the owning side of the many-to-many. Every cascade except remove reaches the linked
	 * Xdb2ConfigInfo rows, so removing a set removes only its join rows, not shared config infos.
	 * The unique constraint stops the same pair from being linked twice.
	 */
	@ManyToMany(cascade = { CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH, CascadeType.DETACH }, fetch = FetchType.LAZY)
	@JoinTable(name = "XDB2_CONFIG_SET_FILES", joinColumns = { @JoinColumn(name = "CONFIG_SET_ID") }, inverseJoinColumns = { @JoinColumn(name = "CONFIG_ID") }, uniqueConstraints = { @UniqueConstraint(columnNames = {
			"CONFIG_SET_ID", "CONFIG_ID" }) })
	public Set<Xdb2ConfigInfo> getConfigList() {
		return configList;
	}

	/**
	 * Replaces the whole collection; as the owning side, whatever this set holds at flush decides
	 * which join rows exist.
	 */
	public void setConfigList(Set<Xdb2ConfigInfo> configList) {
		this.configList = configList;
	}

	@Override
	@Transient
	@Column(name = "DEPT_CODE", length = 50)
	public String getDeptCode() {
		return super.getDeptCode();
	}

	@Override
	public void setDeptCode(String deptCode) {
		super.setDeptCode(deptCode);
	}
}
