/*
 * Data dictionary entry stored in cr_datadict. It pairs an enum code with a name, alias, type,
 * subtype, level and status under a dict code, plus an optional parent enum code. Mapping is on
 * the getters, so the position of field declarations does not matter to Hibernate, and
 * getSortIndex supplies a default order.
 */
package net.obsavex.cloud.word.model.report;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

/**
 * 数据字典实体
 */

@Entity
@Table(name = "cr_datadict", schema = ""
)
@DynamicInsert(true)
@DynamicUpdate(true)
public class CrDataDict {

	private String id;
	private String dictCode;
	private String enumCode;
	private String enumName;
	private String status;
	private Integer sortIndex;
	private String enumType;
	private String enumAlias;
	private String parentCode;

	/**
	 * No generator: a caller supplies the id, at most 36 characters.
	 */
	@Id
	@Column(nullable = false, length = 36, name = "id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	/**
	 * Declared unique, so a schema built from this mapping allows each dict code on only one row.
	 */
	@Column(length = 16, name = "dict_code", unique=true)
	public String getDictCode() {
		return dictCode;
	}

	public void setDictCode(String dictCode) {
		this.dictCode = dictCode;
	}
	
	@Column(length = 16, name = "enum_code")
	public String getEnumCode() {
		return enumCode;
	}

	public void setEnumCode(String enumCode) {
		this.enumCode = enumCode;
	}
	/**
	 * Property parentCode maps to column parent_enum_code.
	 */
	@Column(length = 16, name = "parent_enum_code")
	public String getParentCode() {
		return parentCode;
	}

	public void setParentCode(String parentCode) {
		this.parentCode = parentCode;
	}
	
	@Column(length = 64, name = "enum_name")
	public String getEnumName() {
		return enumName;
	}

	public void setEnumName(String enumName) {
		this.enumName = enumName;
	}
	
	
	@Column(length = 36, name = "status")
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}


	/**
	 * Fallback for entries without a sort index. Because Hibernate reads values through the
	 * getter, a null sortIndex is also written as 9999 on save. Such entries sort after any with a
	 * smaller index, so 5 comes before 9999.
	 */
	private static final Integer defaultSortIndex = 9999;

	@Column(name = "sort_index")
	public Integer getSortIndex() {
		return sortIndex == null ? defaultSortIndex : sortIndex;
	}

	public void setSortIndex(Integer sortIndex) {
		this.sortIndex = sortIndex;
	}
	
	@Column(length = 64, name = "enum_type")
	public String getEnumType() {
		return enumType;
	}

	public void setEnumType(String enumType) {
		this.enumType = enumType;
	}

	private Integer enumLevel;
	
	@Column(length = 4, name="enum_level")
	public Integer getEnumLevel() {
		return enumLevel;
	}

	public void setEnumLevel(Integer enumLevel) {
		this.enumLevel = enumLevel;
	}

	@Column(length = 50, name="enum_subtype")
	public String getEnumSubType() {
		return enumSubType;
	}

	public void setEnumSubType(String enumSubType) {
		this.enumSubType = enumSubType;
	}

	private String enumSubType;
	
	@Column(length = 100, name="enum_alias")
	public String getEnumAlias() {
		return this.enumAlias;
	}
	
	public void setEnumAlias(String enumAlias) {
		this.enumAlias = enumAlias;
	}
	
}
