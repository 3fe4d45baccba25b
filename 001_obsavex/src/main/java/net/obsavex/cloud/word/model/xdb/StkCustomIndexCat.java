/*
 * Models a category tree for custom indexes: each category is identified by its code, links to its
 * parent through PID and holds its children ordered by sort. The getters carry the JPA
 * annotations, and the child list cascades all operations and loads eagerly.
 */
package net.obsavex.cloud.word.model.xdb;

import java.math.BigDecimal;
import java.util.LinkedList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Transient;

import org.apache.commons.lang.StringUtils;

public class StkCustomIndexCat
{
	private String catCode;
	private String catName;
	private BigDecimal sort;
	private StkCustomIndexCat parentCat;
	/**
	 * Starts empty so a new category can receive children without a null check.
	 */
	private List<StkCustomIndexCat> children = new LinkedList<StkCustomIndexCat>();
	private String parentId;

	@Id
	@Column(name = "CAT_CODE", unique = true, nullable = false, length = 100)
	public String getCatCode() {
		return catCode;
	}

	public void setCatCode(String catCode) {
		this.catCode = catCode;
	}

	@Column(name = "CAT_NAME", length = 100)
	public String getCatName() {
		return catName;
	}

	public void setCatName(String catName) {
		this.catName = catName;
	}

	@Column(name = "SORT", length = 50)
	public BigDecimal getSort() {
		return sort;
	}

	public void setSort(BigDecimal sort) {
		this.sort = sort;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "PID")
	public StkCustomIndexCat getParentCat() {
		return parentCat;
	}

	public void setParentCat(StkCustomIndexCat parent) {
		this.parentCat = parent;
	}

	@OneToMany(cascade = { CascadeType.ALL }, mappedBy = "parentCat", fetch = FetchType.EAGER)
	@OrderBy("sort asc")
	public List<StkCustomIndexCat> getChildren() {
		return children;
	}

	public void setChildren(List<StkCustomIndexCat> children) {
		this.children = children;
	}

	@Transient
	public String getParentId() {
		// An explicit parentId takes precedence. Only when it is null or empty and a parent is
		// loaded is the parent's catCode used. Example: parentId "" with a parent coded "A01"
		// gives "A01", while parentId "B02" gives "B02" whatever the parent.
		if (this.parentCat != null && StringUtils.isEmpty(parentId))
			return this.parentCat.getCatCode();
		return parentId;
	}
}
