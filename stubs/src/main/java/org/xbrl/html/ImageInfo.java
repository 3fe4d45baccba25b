// Stand-in for the maker's org.xbrl.html.ImageInfo (library not served by any registry):
// a chart image of a page (page, control path, size, data), filled from JSON; plain holder.
package org.xbrl.html;

import java.util.LinkedHashMap;
import java.util.Map;

public class ImageInfo {
	private String pageId;
	private String controlPath;
	private int width;
	private int height;
	private Map<String, String> data = new LinkedHashMap<String, String>();

	public String getPageId() {
		return pageId;
	}

	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	public String getControlPath() {
		return controlPath;
	}

	public void setControlPath(String controlPath) {
		this.controlPath = controlPath;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public Map<String, String> getData() {
		return data;
	}

	public void setData(Map<String, String> data) {
		this.data = data != null ? data : new LinkedHashMap<String, String>();
	}
}
