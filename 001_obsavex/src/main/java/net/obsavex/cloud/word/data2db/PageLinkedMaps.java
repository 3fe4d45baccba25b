/*
 * Maps a string key to a list of strings; it adds no members.
 */
package net.obsavex.cloud.word.data2db;

import java.util.HashMap;
import java.util.List;

public final class PageLinkedMaps extends HashMap<String, List<String>> {
	private static final long serialVersionUID = 1L;
}
