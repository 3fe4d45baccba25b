/*
 * Declares a lookup that returns the HTML controls found under a name.
 */
package net.obsavex.cloud.html;

import java.util.List;

public interface IHtmlControlCollection {
	/**
	 * 获取控件集合。
	 * 
	 * @return 控件集合。
	 */
	List<HtmlControl> getContentControlsFromName(String name);
}
