/*
 * Maps one node of the block (板块) tree in STK_BLOCK_DICT, with JPA annotations on the getters, so
 * Hibernate reads and writes state through these getters rather than the fields. Each node links
 * upward through parentBlock (the PID column), downward through the eagerly loaded children list,
 * and to listed companies through the STK_STOCK_BLOCK_MAP join table. The @Transient getters only
 * derive values from mapped state: getPid prefers the parent's id, getCaption builds a label by
 * level, and getIdStr, getCode, getValue and getDictName expose raw fields under dictionary-style
 * names. createImage copies the basic fields into a DefaultBlock.
 */
package net.obsavex.cloud.word.model.xdb;

import com.alibaba.fastjson.annotation.JSONType;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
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
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;

import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

/**
 * 板块基础信息
 * STK_BLOCK_DICT JAVA 实体映射类
 */
@Entity
@Table(name = "STK_BLOCK_DICT", schema = "")
@DynamicInsert(true)
@DynamicUpdate(true)
@JSONType(ignores = { "parentBlock" })
public class StkBlockDict implements StockBlock {
	// ~~ 私有属性
	private String blockId; // 内码
	// Owning side of the parent link: children is mapped by this property, so only this value
	// decides what PID is written.
	private StkBlockDict parentBlock; // 上级节点
	private String blockCode; // 板块代码,必填
	private String blockName; // 板块名称
	private String blockType; // 板块类别
	private String blockSubtype; // 板块子类别：PS--个性展示；
	private Integer blockLevel; // 板块层级，0:根节点
	private String owner; // 板块所有者,必填
	// Starts as an empty LinkedList so children can be appended without a null check; setChildren
	// may replace it with any list, including null.
	private List<StkBlockDict> children = new LinkedList<StkBlockDict>(); // 子节点
	// A set, so the same stock object is held only once; LinkedHashSet keeps insertion order for
	// blocks built in memory, while loaded blocks follow the stockCode ordering of the mapping.
	private Set<StkStockDict> stockList = new LinkedHashSet<StkStockDict>(); // 上市公司列表
	private Timestamp changeTime;// 树发生变化的时间
	private BigDecimal blockOrder; // 排序字段
	// Fallback parent id for nodes without a loaded parentBlock; it is never persisted because
	// getPid is @Transient.
	private String pid;
	private String mapSql; // 板块成份
	

	@Column(name = "change_time")
	public Timestamp getChangeTime() {
		return changeTime;
	}

	public void setChangeTime(Timestamp changeTime) {
		this.changeTime = changeTime;
	}

	/**
	 * 内码，未设置时返回新生成的内码
	 * 
	 * @return 内码
	 */
	@Override
	@Id
	@Column(name = "BLOCK_ID", unique = true, nullable = false, length = 36)
	public String getBlockId() {
		// With no id set, a 32-character id is built from a random UUID by removing its four
		// dashes (36 - 4 = 32, within the column length of 36). The result is not assigned to the
		// field, so two calls on an unsaved node return different ids until setBlockId is called.
		if (StringUtils.isEmpty(blockId))
			return UUID.randomUUID().toString().replaceAll("-", "");
		return blockId;
	}

	@Override
	public void setBlockId(String blockId) {
		this.blockId = blockId;
	}

	/**
	 * 板块代码
	 * 
	 * @return 板块代码,必填
	 */
	@Override
	@Column(name = "BLOCK_CODE", length = 100)
	public String getBlockCode() {
		return this.blockCode;
	}

	@Override
	public void setBlockCode(String blockCode) {
		this.blockCode = blockCode;
	}

	/**
	 * 板块名称
	 * 
	 * @return 板块名称
	 */
	@Override
	@Column(name = "BLOCK_NAME", length = 100)
	public String getBlockName() {
		return this.blockName;
	}

	@Override
	public void setBlockName(String blockName) {
		this.blockName = blockName;
	}

	/**
	 * 板块类型
	 */
	@Override
	@Column(name = "BLOCK_TYPE", length = 100)
	public String getBlockType() {
		return this.blockType;
	}

	@Override
	public void setBlockType(String blockType) {
		this.blockType = blockType;
	}

	/**
	 * 板块子类型：PS--个性展示；
	 * @return 板块子类型
	 */
	@Column(name = "BLOCK_SUBTYPE", length = 100)
	public String getBlockSubtype() {
		return this.blockSubtype;
	}

	public void setBlockSubtype(String blockSubtype) {
		this.blockSubtype = blockSubtype;
	}

	/**
	 * 板块层级，0:根节点
	 * 
	 * @return 板块层级
	 */
	@Override
	@Column(name = "BLOCK_LEVEL", length = 100)
	public Integer getBlockLevel() {
		return this.blockLevel;
	}

	@Override
	public void setBlockLevel(Integer blockLevel) {
		this.blockLevel = blockLevel;
	}

	/**
	 * 板块所有者,必填
	 * 
	 * @return 板块所有者
	 */
	@Override
	@Column(name = "OWNER", length = 100)
	public String getOwner() {
		return this.owner;
	}

	@Override
	public void setOwner(String owner) {
		this.owner = owner;
	}

	/**
	 * 上级节点
	 * 
	 * @return 上级节点
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "PID")
	@JsonIgnore
	public StkBlockDict getParentBlock() {
		// Loaded lazily, so a node read from the database holds a proxy here until the parent is
		// first touched. The parent is left out of JSON both by @JsonIgnore and by the class-level
		// @JSONType, so serializing a child does not walk back up to its parent.
		return this.parentBlock;
	}

	public void setParentBlock(StkBlockDict parentDict) {
		this.parentBlock = parentDict;
	}

	/**
	 * 子节点
	 * 
	 * @return 子节点
	 */
	@OneToMany(cascade = { CascadeType.ALL }, mappedBy = "parentBlock", fetch = FetchType.EAGER)
	@OrderBy("blockId asc ")
	@JsonIgnore
	public List<StkBlockDict> getChildren() {
		// Cascade ALL makes save, merge and delete of a node apply to every node in this list,
		// recursively down the tree; EAGER fetch loads the whole subtree together with the node,
		// ordered by blockId.
		return this.children;
	}

	public void setChildren(List<StkBlockDict> child) {
		this.children = child;
	}

	/**
	 * 上市公司列表
	 * 
	 * @return 上市公司列表
	 */
	@ManyToMany(fetch = FetchType.LAZY)
	@JoinTable(name = "STK_STOCK_BLOCK_MAP", joinColumns = { @JoinColumn(name = "BLOCK_ID") }, inverseJoinColumns = { @JoinColumn(name = "STOCK_ID") }, uniqueConstraints = @UniqueConstraint(columnNames = {
			"STOCK_ID", "BLOCK_ID" }))
	@OrderBy("stockCode asc")
	@JsonIgnore
	public Set<StkStockDict> getStockList() {
		// The unique constraint on (STOCK_ID, BLOCK_ID) allows each stock only once per block. No
		// cascade is declared, so stocks must already be persisted before being linked here.
		return this.stockList;
	}

	public void setStockList(Set<StkStockDict> compList) {
		this.stockList = compList;
	}

	/**
	 * 获取父节点内码
	 */
	@Override
	@Transient
	@JsonIgnore
	public String getPid() {
		// A loaded parent always wins over the pid field; for a node without a parent the value
		// comes only from setPid and is null if that was never called.
		if (this.parentBlock != null) {
			return this.parentBlock.getBlockId();
		}
		return pid;
	}

	/**
	 * 获取节点名称
	 * 层级大于0时返回：板块代码 板块名称，否则返回板块名称
	 */
	@Override
	@Transient
	public String getCaption() {
		// A null level counts as 0. Example: level 2, code "801010", name "Banks" gives "801010
		// Banks"; level 0 or null gives just "Banks".
		int level = getBlockLevel() != null ? getBlockLevel() : 0;
		return level > 0 ? getBlockCode() + " " + getBlockName() : getBlockName();
	}

	// Copies id, code, name, type, level, owner and parent id into a separate DefaultBlock;
	// subtype, order, change time, mapSql, children and stocks are not copied. Values go through
	// the getters, so an unset id becomes a freshly generated one and the parent id follows
	// getPid.
	public DefaultBlock createImage() {
		DefaultBlock image = new DefaultBlock();
		image.setBlockCode(this.getBlockCode());
		image.setBlockId(this.getBlockId());
		image.setBlockLevel(getBlockLevel());
		image.setBlockName(getBlockName());
		image.setOwner(getOwner());
		image.setPid(getPid());
		image.setBlockType(getBlockType());
		return image;
	}

	@Column(name = "block_order", scale = 2)
	public BigDecimal getBlockOrder() {
		return blockOrder;
	}

	public void setBlockOrder(BigDecimal blockOrder) {
		this.blockOrder = blockOrder;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	// Null children are ignored, and a list set to null through setChildren is recreated as an
	// ArrayList. Only this node's list changes; the child's parentBlock is not set, and because
	// the link is owned by parentBlock, callers must set it as well or no PID is saved.
	public void addChild(StkBlockDict child) {
		if (child == null)
			return;
		if (children == null)
			children = new ArrayList<StkBlockDict>();
		children.add(child);
	}

	@Transient
	public String getMapSql() {
		return mapSql;
	}

	public void setMapSql(String mapSql) {
		this.mapSql = mapSql;
	}

	// Returns the raw field, so it is null for a node with no id set, where getBlockId would
	// return a generated one.
	@Transient
	public String getIdStr() {
		return blockId;
	}

	@Transient
	public String getCode() {
		return blockCode;
	}

	// getValue and getDictName both return the block name, so getCode and getValue give a
	// code/value pair in dictionary style.
	@Transient
	public String getValue() {
		return blockName;
	}

	/**
	 * 为了和基础数据词典保持一致
	 */
	@Transient
	public String getDictName() {
		return blockName;
	}

}
