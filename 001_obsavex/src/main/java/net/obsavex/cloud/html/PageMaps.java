/*
 * Named map type from string keys to sets of strings.
 */
package net.obsavex.cloud.html;

import java.util.HashMap;
import java.util.Set;

public final class PageMaps extends HashMap<String, Set<String>> {
	private static final long serialVersionUID = 1L;
}
