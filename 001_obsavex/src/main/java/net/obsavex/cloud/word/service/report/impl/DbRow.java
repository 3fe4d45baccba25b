/*
 * A map from string keys to string values, with no added behavior.
 */
package net.obsavex.cloud.word.service.report.impl;

import java.util.HashMap;

public class DbRow extends HashMap<String, String> {
	private static final long serialVersionUID = 1L;

}
