/*
 * Maps a user's own topic to table XDB2_MY_TOPICS, keeping title, content, owner, description, cat
 * id, sort key and share flag as plain columns with no associations to other entities.
 */
package net.obsavex.cloud.word.model.xdb;

import java.math.BigDecimal;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.Type;

/**
 * 我的主题
 */
@Entity
@Table(name = "XDB2_MY_TOPICS")
@DynamicInsert(true)
@DynamicUpdate(true)
public class Xdb2MyTopic {
	private String id;
	private String title;
	private String content;
	private String owner;
	private String description;
	private String catId;
	private BigDecimal sort;
	private Boolean share;

	/**
	 * A blank stored id yields a new random UUID per call without storing it, so two reads can
	 * differ until setId stores one.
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

	@Column(name = "DESCRIPTION")
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Column(name = "OWNER")
	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	@Column(name = "CONTENT", length = 8000)
	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	@Column(name = "CAT_ID")
	public String getCatId() {
		return catId;
	}

	public void setCatId(String catId) {
		this.catId = catId;
	}

	/**
	 * In JPA, length applies only to string columns, so it shapes nothing for this BigDecimal sort
	 * value, and precision and scale take their defaults.
	 */
	@Column(name = "SORT", length = 500)
	public BigDecimal getSort() {
		return sort;
	}

	public void setSort(BigDecimal sort) {
		this.sort = sort;
	}

	/**
	 * Hibernate's yes_no type stores true as 'Y' and false as 'N' in a character column; a null
	 * Boolean stays null.
	 */
	@Column(name = "IS_SHARE")
	@Type(type = "yes_no")
	public Boolean getShare() {
		return share;
	}

	public void setShare(Boolean share) {
		this.share = share;
	}
}
