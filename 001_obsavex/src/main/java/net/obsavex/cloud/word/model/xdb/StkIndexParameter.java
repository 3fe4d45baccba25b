/*
 * Describes one input parameter shared by index definitions, categories and custom indexes: its
 * title, variable name, type, default value and the option string for selection lists. The entity
 * is the inverse side of three many-to-many links, each owned by the other entity's collection
 * (parameters, catParameters, customIndexParameters). Those owners therefore decide which rows
 * appear in the join tables. As with the other dictionary entities here, the id getter makes up a
 * UUID when none is set.
 */
package net.obsavex.cloud.word.model.xdb;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

/**
 * 指标参数信息
 */
@Entity
@Table(name = "STK_INDEX_PARAMETERS", schema = "")
@DynamicInsert(true)
@DynamicUpdate(true)
public class StkIndexParameter {

	/**
	 * 主键
	 */
	private String id;

	/**
	 * 标题
	 */
	private String title;

	/**
	 * 描述
	 */
	private String description;

	/**
	 * parameter对应的变量名称
	 */
	private String parameterName;

	/**
	 * parameter参数类型
	 */
	private String parameterType;

	/**
	 * parameter参数默认值
	 */
	private String parameterValue;

	/**
	 * selectOption可选参数集
	 */
	private String selectOptionValue;

	private String panelType;

	/**
	 * 包括此参数的指标组
	 */
	private Set<StkIndexDict> indexList = new LinkedHashSet<StkIndexDict>();

	/**
	 * 对应分类信息
	 */
	private Set<StkIndexCat> catList = new LinkedHashSet<StkIndexCat>();

	// 自定义指标对应参数操作
	private Set<StkCustomIndex> customIndexList = new LinkedHashSet<StkCustomIndex>();

	@Transient
	private int isFlag;

	/**
	 * Returns the set id if it is not blank. Otherwise every call returns a new random UUID that
	 * is never stored in the field, so two calls on an object without an id give two different
	 * ids.
	 */
	@Id
	@Column(name = "ID", unique = true, nullable = false, length = 100)
	public String getId() {
		if (!StringUtils.isBlank(id)) {
			return id;
		}
		return UUID.randomUUID().toString();
	}

	public void setId(String id) {
		this.id = id;
	}

	@Column(name = "TITLE", length = 100)
	public String getTitle() {
		return this.title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Column(name = "DESCRIPTION", length = 500)
	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Column(name = "PARAMETER_NAME", length = 100)
	public String getParameterName() {
		return this.parameterName;
	}

	public void setParameterName(String parameterName) {
		this.parameterName = parameterName;
	}

	@Column(name = "PARAMETER_TYPE", length = 100)
	public String getParameterType() {
		return this.parameterType;
	}

	public void setParameterType(String parameterType) {
		this.parameterType = parameterType;
	}

	@Column(name = "PARAMETER_VALUE", length = 100)
	public String getParameterValue() {
		return this.parameterValue;
	}

	public void setParameterValue(String parameterValue) {
		this.parameterValue = parameterValue;
	}

	@Column(name = "SELECT_OPTION_VALUE", length = 500)
	public String getSelectOptionValue() {
		return selectOptionValue;
	}

	public void setSelectOptionValue(String selectOptionValue) {
		this.selectOptionValue = selectOptionValue;
	}

	@Column(name = "PANEL_TYPE", length = 100)
	public String getPanelType() {
		return panelType;
	}

	public void setPanelType(String panelType) {
		this.panelType = panelType;
	}

	/**
	 * Inverse of StkIndexDict.parameters: adding to this set alone writes no link row; the change
	 * has to be made on the dictionary side.
	 */
	@ManyToMany(mappedBy = "parameters", fetch = FetchType.LAZY)
	public Set<StkIndexDict> getIndexList() {
		return indexList;
	}

	public void setIndexList(Set<StkIndexDict> indexList) {
		this.indexList = indexList;
	}

	/**
	 * Inverse of StkIndexCat.getCatParameters, so STK_INDEX_CAT_PARAMETER_MAP is written only from
	 * the category side.
	 */
	@ManyToMany(mappedBy = "catParameters", fetch = FetchType.LAZY)
	public Set<StkIndexCat> getCatList() {
		return catList;
	}

	public void setCatList(Set<StkIndexCat> catList) {
		this.catList = catList;
	}

	/**
	 * Inverse of the customIndexParameters property of StkCustomIndex, which owns this link and
	 * its join rows.
	 */
	@ManyToMany(mappedBy = "customIndexParameters", fetch = FetchType.LAZY)
	public Set<StkCustomIndex> getCustomIndexList() {
		return customIndexList;
	}

	public void setCustomIndexList(Set<StkCustomIndex> customIndexList) {
		this.customIndexList = customIndexList;
	}

	@Transient
	public int getIsFlag() {
		return isFlag;
	}

	public void setIsFlag(int isFlag) {
		this.isFlag = isFlag;
	}

}
