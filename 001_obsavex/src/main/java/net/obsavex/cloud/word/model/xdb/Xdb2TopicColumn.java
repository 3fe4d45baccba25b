package net.obsavex.cloud.word.model.xdb;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

/**
 * XDB2_TOPIC_COLUMNS 主题查询列; TopicColumnServiceImpl filters on the TOPIC_ID column and orders
 * by sort.
 */
@Entity
@Table(name = "XDB2_TOPIC_COLUMNS", schema = "")
@DynamicInsert(true)
@DynamicUpdate(true)
public class Xdb2TopicColumn {
	private String id;
	private Xdb2Topic topic;
	private BigDecimal sort;

	@Id
	@Column(name = "ID", unique = true, nullable = false, length = 36)
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Owning side of Xdb2Topic.columns; left out of JSON so a topic does not loop through its
	 * columns.
	 */
	@JsonIgnore
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "TOPIC_ID")
	public Xdb2Topic getTopic() {
		return topic;
	}

	/**
	 * TOPIC_ID is written only from this side. A column joins a topic by setting topic here;
	 * adding it to Xdb2Topic.columns alone changes nothing.
	 */
	public void setTopic(Xdb2Topic topic) {
		this.topic = topic;
	}

	/**
	 * Ordering key for the topic's columns. As a BigDecimal it can take a value between two
	 * neighbours, for example 1.5 between 1 and 2.
	 */
	@Column(name = "SORT")
	public BigDecimal getSort() {
		return sort;
	}

	public void setSort(BigDecimal sort) {
		this.sort = sort;
	}
}
