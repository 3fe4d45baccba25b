/*
 * An ArrayList of PageScenario entries that adds nothing beyond a serialVersionUID.
 */
package net.obsavex.cloud.html;

import java.util.ArrayList;

/**
 * 动态页面集合
 *
 */
public class DynamicPages extends ArrayList<PageScenario> {
	private static final long serialVersionUID = 1L;
}
