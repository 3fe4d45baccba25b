/*
 * Maps one stored configuration to table XDB2_CONFIG_INFOS as a JPA entity, overriding the
 * inherited DefaultConfig accessors only to attach column mappings. It adds a byte content column
 * and the inverse side of a many-to-many with Xdb2ConfigSet, whose configList owns the join table.
 * Dynamic insert and update make Hibernate write only non-null or changed columns.
 */
package net.obsavex.cloud.word.model.xdb;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.Table;

import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.xbrl.word.common.db.impl.DefaultConfig;

@Entity
@Table(name = "XDB2_CONFIG_INFOS")
@DynamicInsert(true)
@DynamicUpdate(true)
public class Xdb2ConfigInfo extends DefaultConfig {
	/*
	 * 内容
	 */
	private byte[] configContent;

	private Set<Xdb2ConfigSet> configSetList = new HashSet<Xdb2ConfigSet>();

	/**
	 * default constructor
	 */
	public Xdb2ConfigInfo() {
	}

	/**
	 * Fills the four inherited fields through the superclass setters; content stays null and the
	 * set links start empty.
	 */
	public Xdb2ConfigInfo(String id, String configURI, String industryCode,
			String configDesc) {
		super.setIndustryCode(industryCode);
		super.setConfigDesc(configDesc);
		super.setId(id);
		super.setConfigURI(configURI);
	}

	/**
	 * A blank stored id yields a new random UUID on each call without storing it, so repeated
	 * calls differ until setId stores a value.
	 */
	@Override
	@Id
	@Column(name = "ID", unique = true, nullable = false, length = 36)
	public String getId() {
		if (!StringUtils.isBlank(super.getId())) {
			return super.getId();
		} else {
			return UUID.randomUUID().toString();
		}
	}

	@Override
	public void setId(String id) {
		super.setId(id);
	}

	@Override
	@Column(name = "CONFIG_URI", length = 500)
	public String getConfigURI() {
		return super.getConfigURI();
	}

	@Override
	public void setConfigURI(String configURI) {
		super.setConfigURI(configURI);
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

	@Override
	@Column(name = "CONFIG_DESC", length = 500)
	public String getConfigDesc() {
		return super.getConfigDesc();
	}

	@Override
	public void setConfigDesc(String configDesc) {
		super.setConfigDesc(configDesc);
	}

	@Column(name = "CONFIG_CONTENT", length = 20000000)
	public byte[] getConfigContent() {
		return this.configContent;
	}

	/**
	 * Stores a copy, so later changes to the caller's array do not reach the entity, and null
	 * stays null; the getter hands back the held array itself.
	 */
	public void setConfigContent(byte[] configContent) {
		this.configContent = (configContent != null ? Arrays.copyOf(
				configContent, configContent.length) : null);
	}

	/**
	 * As the mappedBy side, changes to this set alone write no join rows; links are saved through
	 * Xdb2ConfigSet.getConfigList.
	 */
	@ManyToMany(mappedBy = "configList", fetch = FetchType.LAZY)
	public Set<Xdb2ConfigSet> getConfigSetList() {
		return configSetList;
	}

	public void setConfigSetList(Set<Xdb2ConfigSet> configSetList) {
		this.configSetList = configSetList;
	}
}
