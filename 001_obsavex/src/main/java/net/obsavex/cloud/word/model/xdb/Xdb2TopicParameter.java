/*
 * Maps one row of XDB2_TOPIC_PARAMETERS: a named, typed query parameter of a topic, with an
 * optional default value, linked to its topic through TOPIC_ID. Dynamic insert and update write
 * only the non-null columns on insert and the changed ones on update.
 */
package net.obsavex.cloud.word.model.xdb;

import com.fasterxml.jackson.annotation.JsonIgnore;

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
 * XDB2_TOPIC_PARAMETERS 主题查询参数
 */
@Entity
@Table(name = "XDB2_TOPIC_PARAMETERS", schema = "")
@DynamicInsert(true)
@DynamicUpdate(true)
public class Xdb2TopicParameter {
	/**
	 * Primary key ID, at most 36 characters and never null; the caller must assign it, since no
	 * generator is declared.
	 */
	private String id;
	private Xdb2Topic topic;
	private String parameterName;
	private String parameterType;
	private String defaultValue;

	@Id
	@Column(name = "ID", unique = true, nullable = false, length = 36)
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Owning side of Xdb2Topic.parameters; left out of JSON so a topic does not loop through its
	 * parameters.
	 */
	@JsonIgnore
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "TOPIC_ID")
	public Xdb2Topic getTopic() {
		return topic;
	}

	/**
	 * Setting the topic here is what fills TOPIC_ID on flush; adding this object to the topic's
	 * collection alone leaves the column unchanged.
	 */
	public void setTopic(Xdb2Topic topic) {
		this.topic = topic;
	}

	@Column(name = "PARAMETER_NAME", length = 100)
	public String getParameterName() {
		return parameterName;
	}

	public void setParameterName(String parameterName) {
		this.parameterName = parameterName;
	}

	@Column(name = "PARAMETER_TYPE", length = 100)
	public String getParameterType() {
		return parameterType;
	}

	public void setParameterType(String parameterType) {
		this.parameterType = parameterType;
	}

	/**
	 * The default is held as text of up to 500 characters, whatever type parameterType names.
	 */
	@Column(name = "DEFAULT_VALUE", length = 500)
	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}
}
