/*
 * Represents one page of HTML controls as a content control whose children are the values list. It
 * is serialized with the list as "data", plus paging text, deleted row keys and a from-database
 * flag. Tag lookups search only the top-level values, the identity methods return null, and the
 * content type is fixed.
 */
package net.obsavex.cloud.html;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.xbrl.word.tagging.IContentControl;

public class HtmlPageControl implements Cloneable, IContentControl {
	HtmlPageControl() {

	}

	public String getMapVersion() {
		return mapVersion;
	}

	public void setMapVersion(String mapVersion) {
		this.mapVersion = mapVersion;
	}

	private String mapVersion; // 该页面的映射版本号

	@Override
	public String text() {
		return null;
	}

	private List<HtmlControl> values = new ArrayList<>();

	@JsonProperty("data")
	public List<HtmlControl> getValues() {
		return values;
	}

	public void setValues(List<HtmlControl> values) {
		this.values = values;
	}

	private boolean locked = false;

	@JsonProperty("locked")
	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	@Override
	public IContentControl getParentControl() {
		return null;
	}

	/**
	 * 页面标识
	 * 
	 * @return
	 */
	public String getTag() {
		return null;
	}

	public String getId() {
		return null;
	}

	@Override
	public IContentControl findContentControl(String tag) {
		// Linear scan that returns the first control whose tag matches. StringUtils.equals is
		// null-safe, so a null tag matches a control whose tag is also null.
		for (HtmlControl ctrl : values) {
			if (StringUtils.equals(tag, ctrl.getTag())) {
				return ctrl;
			}
		}
		return null;
	}

	public int getContentType(boolean incChild) {

		return 8;
	}

	private String page;

	@JsonProperty("page")
	public String getPage() {
		return page;
	}

	/**
	 * Packs the paging values into one string; for example, (2, 20, 135) gives "2|20|135".
	 */
	public void setPageInfo(int pageNum, int pageSize, int recordCount) {
		page = String.valueOf(pageNum) + "|" + String.valueOf(pageSize) + "|"
				+ String.valueOf(recordCount);
	}

	private List<String> delTuples;

	@JsonProperty("del")
	public List<String> getDelTuples() {
		return delTuples;
	}

	public void setDelTuples(List<String> delTuples) {
		this.delTuples = delTuples;
	}

	/**
	 * A null or empty id is ignored. The list is created on first use, and each entry is the tag
	 * and id joined by '!', so ("t1", "42") gives "t1!42".
	 */
	public void addDelTuple(String controlTag, String id) {
		if (StringUtils.isEmpty(id)) {
			return;
		}
		if (delTuples == null) {
			delTuples = new ArrayList<>();
		}
		delTuples.add(controlTag + "!" + id);
	}

	/**
	 * Null until it is set; setFromDbByBoolean stores "1" or "0".
	 */
	private String fromDb;

	/**
	 * 设置是否从数据库读取
	 * 
	 * @param fromDb
	 */
	public void setFromDbByBoolean(boolean fromDb) {
		if (fromDb) {
			this.fromDb = "1";
		} else {
			this.fromDb = "0";
		}
	}

	@JsonProperty("db")
	public String getFromDb() {
		return fromDb;
	}

	public void setFromDb(String fromDb) {
		this.fromDb = fromDb;
	}

}
