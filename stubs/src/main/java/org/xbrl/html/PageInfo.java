// Stand-in for the maker's org.xbrl.html.PageInfo (library not served by any registry):
// one page of a template (id, type, weight, flags, scenario), filled from JSON; plain holder.
package org.xbrl.html;

public class PageInfo {
	private String pageId;
	private int pageType;
	private int pageWeight;
	private boolean buildImage;
	private boolean pageChanged;
	private String scenarioName;
	private String scenarioValue;

	public String getPageId() {
		return pageId;
	}

	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	public int getPageType() {
		return pageType;
	}

	public void setPageType(int pageType) {
		this.pageType = pageType;
	}

	public int getPageWeight() {
		return pageWeight;
	}

	public void setPageWeight(int pageWeight) {
		this.pageWeight = pageWeight;
	}

	public boolean isBuildImage() {
		return buildImage;
	}

	public void setBuildImage(boolean buildImage) {
		this.buildImage = buildImage;
	}

	public boolean isPageChanged() {
		return pageChanged;
	}

	public void setPageChanged(boolean pageChanged) {
		this.pageChanged = pageChanged;
	}

	/** The scenario the page is loaded for; null for a page without scenarios. */
	public String getScenarioName() {
		return scenarioName;
	}

	public void setScenarioName(String scenarioName) {
		this.scenarioName = scenarioName;
	}

	public String getScenarioValue() {
		return scenarioValue;
	}

	public void setScenarioValue(String scenarioValue) {
		this.scenarioValue = scenarioValue;
	}
}
