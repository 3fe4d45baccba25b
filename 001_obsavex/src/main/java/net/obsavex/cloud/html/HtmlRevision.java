/*
 * Carries one revision entry for JSON output: operation type (serialized as "op"), revision id,
 * author, date as text, deleted and modified text, and the diff flag. Apart from the renamed
 * property it is a plain bean.
 */
package net.obsavex.cloud.html;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

public class HtmlRevision {

	public String getModifyText() {
		return modifyText;
	}

	public void setModifyText(String modifyText) {
		this.modifyText = modifyText;
	}

	private String opType;
	private long rsid;
	private String author;
	private String date;
	private String delText;
	private boolean diff;// 新增修订还是字段对比修订

	@JsonProperty("op")
	public String getOpType() {
		return opType;
	}

	public void setOpType(String opType) {
		this.opType = opType;
	}

	public long getRsid() {
		return rsid;
	}

	public void setRsid(long rsid) {
		this.rsid = rsid;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getDelText() {
		return delText;
	}

	public void setDelText(String delText) {
		this.delText = delText;
	}

	/**
	 * NON_DEFAULT drops the property when diff is false, so it appears in the JSON only when diff
	 * is true.
	 */
	@JsonInclude(JsonInclude.Include.NON_DEFAULT)
	public boolean isDiff() {
		return diff;
	}

	public void setDiff(boolean diff) {
		this.diff = diff;
	}

	private String modifyText;

}
