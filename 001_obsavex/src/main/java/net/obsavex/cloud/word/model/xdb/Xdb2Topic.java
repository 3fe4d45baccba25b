/*
 * Maps a topic to table XDB2_TOPICS, holding text fields, a sort key, a data source and a view
 * name, plus links to a topic type and to a StkBlockDict entry. It owns sets of Xdb2TopicColumn
 * and Xdb2TopicParameter children, whose topic field holds the foreign key, and every entity
 * operation on a topic cascades to them. The quoteRelation value lives only in memory.
 */
package net.obsavex.cloud.word.model.xdb;

import java.math.BigDecimal;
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
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

/**
 * 主题库
 */
@Entity
@Table(name = "XDB2_TOPICS")
@DynamicInsert(true)
@DynamicUpdate(true)
public class Xdb2Topic {
	private String id;
	private String title;
	private String content;
	private String description;
	private Xdb2TopicType topicType;
	/**
	 * Unlike the config entities, these sets start null, so a new topic needs a set assigned
	 * before children can be added.
	 */
	private Set<Xdb2TopicColumn> columns;
	private Set<Xdb2TopicParameter> parameters;
	private BigDecimal sort;
	private String dataSource;
	private String viewName;
	private StkBlockDict dictType;
	@Transient
	private String quoteRelation;

	/**
	 * A blank stored id yields a new random UUID per call without storing it, while toString
	 * prints the raw field.
	 */
	@Id
	@Column(name = "ID", unique = true, nullable = false, length = 36)
	public String getId() {
		if (!StringUtils.isBlank(this.id)) {
			return this.id;
		} else {
			return UUID.randomUUID().toString();
		}
	}

	public void setId(String id) {
		this.id = id;
	}

	@Column(name = "TITLE", length = 100)
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Column(name = "CONTENT")
	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	@Column(name = "DESCRIPTION", length = 500)
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Column(name = "SORT", length = 500)
	public BigDecimal getSort() {
		return sort;
	}

	public void setSort(BigDecimal sort) {
		this.sort = sort;
	}

	@Column(name = "data_source", length = 32)
	public String getDataSource() {
		return this.dataSource;
	}

	public void setDataSource(String dataSource) {
		this.dataSource = dataSource;
	}

	@Column(name = "qview_name", length = 200)
	public String getViewName() {
		return this.viewName;
	}

	public void setViewName(String viewName) {
		this.viewName = viewName;
	}

	/**
	 * Many-to-one fetches eagerly by default in JPA, so loading a topic also loads its type
	 * through the TOPIC_TYPE_ID column.
	 */
	@ManyToOne
	@JoinColumn(name = "TOPIC_TYPE_ID")
	public Xdb2TopicType getTopicType() {
		return topicType;
	}

	public void setTopicType(Xdb2TopicType topicType) {
		this.topicType = topicType;
	}

	/**
	 * The child's topic field owns the foreign key, so a column added here without its topic set
	 * gets no link. Cascade ALL saves and deletes children along with the topic, but removing a
	 * child from this set does not delete its row.
	 */
	@OneToMany(mappedBy = "topic", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
	public Set<Xdb2TopicColumn> getColumns() {
		return columns;
	}

	public void setColumns(Set<Xdb2TopicColumn> columns) {
		this.columns = columns;
	}

	@OneToMany(mappedBy = "topic", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
	public Set<Xdb2TopicParameter> getParameters() {
		return parameters;
	}

	public void setParameters(Set<Xdb2TopicParameter> parameters) {
		this.parameters = parameters;
		new Xdb2Topic();
	}

	/**
	 * Reads the fields directly and leaves out columns, parameters, dictType and quoteRelation, so
	 * printing touches no lazy association; topicType is printed through its own toString.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Xdb2Topic [");
		builder.append("id=").append(id);
		builder.append(", title=").append(title);
		builder.append(", content=").append(content);
		builder.append(", description=").append(description);
		builder.append(", topicType=").append(topicType);
		builder.append(", sort=").append(sort);
		builder.append(", dataSource=").append(dataSource);
		builder.append(", viewName=").append(viewName);
		builder.append("]");
		return builder.toString();
	}

	/**
	 * Loaded lazily through the DICT_TYPE column, so the value stays a proxy until it is first
	 * touched inside a session.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "DICT_TYPE")
	public StkBlockDict getDictType() {
		return dictType;
	}

	public void setDictType(StkBlockDict dictType) {
		this.dictType = dictType;
	}

	@Transient
	public String getQuoteRelation() {
		return quoteRelation;
	}

	public void setQuoteRelation(String quoteRelation) {
		this.quoteRelation = quoteRelation;
	}
}
