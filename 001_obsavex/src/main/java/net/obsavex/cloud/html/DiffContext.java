/*
 * Holds the list of new HTML controls for a comparison; the setter stores the given list itself,
 * and the getter returns that same list.
 */
package net.obsavex.cloud.html;

import java.util.List;

/**
 * 对比上下文。
 *
 */
public class DiffContext {
	private List<HtmlControl> newControls;

	public List<HtmlControl> getNewControls() {
		return newControls;
	}

	public void setNewControls(List<HtmlControl> newControls) {
		this.newControls = newControls;
	}

}
