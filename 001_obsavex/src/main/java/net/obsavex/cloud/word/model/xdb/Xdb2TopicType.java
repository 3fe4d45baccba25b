package net.obsavex.cloud.word.model.xdb;

import com.alibaba.fastjson.annotation.JSONType;

import java.math.BigDecimal;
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
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

/**
 * This generated bean class Xdb2TopicType matches the database table
 * XDB2_TOPIC_TYPE XDB2 主题分类
 */
@Entity
@Table(name = "XDB2_TOPIC_TYPE", schema = "")
@DynamicInsert(true)
@DynamicUpdate(true)
@JSONType(ignores="parentType")
public class Xdb2TopicType {

	/**
	 * 主键
	 */
	private String id;

	/**
	 * 主题分类名称
	 */
	private String typeName;

	/**
	 * 描述
	 */
	private String description;

	/**
	 * 父级分类
	 */
	private Xdb2TopicType parentType;
	
	/**
	 * 下属子节点
	 */
	private List<Xdb2TopicType> children = new LinkedList<Xdb2TopicType>();
	

	/**
	 * 主题集合
	 */
	private Set<Xdb2Topic> topics = new LinkedHashSet<Xdb2Topic>();
	
	/**
	 * 排序
	 */
	private BigDecimal sort;

	/**
	 * 标志
	 */
	@Transient
	private int isFlag;

	/**
	 * 父级ID
	 */
	@Transient
	private String parentId;
	
	
	/**
	 * Entity for XDB2_TOPIC_TYPE, a tree of topic types; parentType is left out of JSON so
	 * serializing a child does not walk back up to its parent and loop.
	 */
	public Xdb2TopicType() {
		super();
	}

	@Id
	@Column(name = "ID", unique = true, nullable = false, length = 36)
	public String getId() {
		// When no id is set, each call returns a fresh random UUID that is not stored, so two
		// calls on a new instance give different ids until setId is called.
		if (!StringUtils.isBlank(id))
			return id;
		return UUID.randomUUID().toString();
	}

	/**
	 * This method sets the value to the database column XDB2_TOPIC_TYPE.ID
	 * 
	 * @param id
	 *            字段描述 : 主键
	 */
	public void setId(String id) {
		this.id = id;
	}

	@Column(name = "TYPE_NAME", length = 100)
	public String getTypeName() {
		return typeName;
	}

	/**
	 * This method sets the value to the database column XDB2_TOPIC_TYPE.TYPE_NAME
	 * 
	 * @param typeName
	 *            字段描述 : 主题分类名称
	 */
	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	@Column(name = "DESCRIPTION", length = 500)
	public String getDescription() {
		return description;
	}

	/**
	 * This method sets the value to the database column XDB2_TOPIC_TYPE.DESCRIPTION
	 * 
	 * @param description
	 *            字段描述 : 描述
	 */
	public void setDescription(String description) {
		this.description = description;
	}
	
	/**
	 * Inverse side of Xdb2Topic.topicType; adding a topic here alone does not set its foreign key,
	 * the topic's own topicType must be set.
	 */
	@OneToMany(mappedBy = "topicType", fetch=FetchType.LAZY)
	@OrderBy("sort asc")
	public Set<Xdb2Topic> getTopics() {
		return topics;
	}

	public void setTopics(Set<Xdb2Topic> topics) {
		this.topics = topics;
	}
	
	/**
	 * This method gets the value of the database column XDB2_TOPIC_TYPE.PID
	 * 
	 * @return Xdb2TopicType 父级分类
	 */
	@ManyToOne(fetch=FetchType.LAZY)
	@JoinColumn(name = "PID")
	public Xdb2TopicType getParentType() {
		return parentType;
	}

	/**
	 * This method sets the value to the database column XDB2_TOPIC_TYPE.PID
	 * 
	 * @param parentType
	 *            字段描述 : 父级分类
	 */
	public void setParentType(Xdb2TopicType parentType) {
		this.parentType = parentType;
	}

	/**
	 * Children load eagerly and cascade every operation, so loading a node pulls its whole subtree
	 * and deleting a node deletes all its descendants.
	 */
	@OneToMany(cascade = {CascadeType.ALL}, mappedBy = "parentType", fetch=FetchType.EAGER)
	@OrderBy("sort asc")
	public List<Xdb2TopicType> getChildren() {
		return children;
	}

	public void setChildren(List<Xdb2TopicType> children) {
		this.children = children;
	}

	/**
	 * The length attribute has no effect on a BigDecimal column; sort is the key both child lists
	 * are ordered by.
	 */
	@Column(name = "SORT", length = 500)
	public BigDecimal getSort() {
		return sort;
	}

	public void setSort(BigDecimal sort) {
		this.sort = sort;
	}

	@Transient
	public int getIsFlag() {
		return isFlag;
	}

	public void setIsFlag(int isFlag) {
		this.isFlag = isFlag;
	}

	/**
	 * An explicitly set parentId wins; only when it is null or empty is the id taken from the
	 * loaded parent, and null is returned when neither exists.
	 */
	@Transient
	public String getParentId() {
		if(parentType!=null && StringUtils.isEmpty(parentId)) {
			return parentType.getId();
		}
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}


}
