/*
 * Maps one page of a template, keyed by template id and page id together through PagePK. Each page
 * also carries a type, a weight and a flag for image generation.
 */
package net.obsavex.cloud.word.model.report;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

/**
 * 模板页
 */
@Entity
@Table(name = "cr_template_page", schema = "")
@DynamicInsert(true)
@DynamicUpdate(true)
@IdClass(PagePK.class)
public class CrTemplatePage implements ITemplatePage {
	private String templateId;
	private String pageId;
	/**
	 * These are primitive ints, so a new page defaults to 0, and loading a null column into them
	 * makes Hibernate fail.
	 */
	private int pageType;// 页类型
	private int pageWeight;// 权重
	private int buildImage;// 1: 页内图表生成图片

	@Id
	@Column(name = "template_id")
	public String getTemplateId() {
		return templateId;
	}

	public void setTemplateId(String templateId) {
		this.templateId = templateId;
	}

	@Override
	@Id
	@Column(name = "page_id")
	public String getPageId() {
		return pageId;
	}

	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	@Column(name = "page_type")
	public int getPageType() {
		return pageType;
	}

	public void setPageType(int pageType) {
		this.pageType = pageType;
	}

	@Column(name = "page_weight")
	public int getPageWeight() {
		return pageWeight;
	}

	public void setPageWeight(int pageWeight) {
		this.pageWeight = pageWeight;
	}

	@Column(name = "build_image")
	public int getBuildImage() {
		return buildImage;
	}

	public void setBuildImage(int buildImage) {
		this.buildImage = buildImage;
	}
}
