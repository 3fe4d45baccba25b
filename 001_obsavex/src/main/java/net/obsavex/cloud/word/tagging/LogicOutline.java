/*
 * A named, serializable list of LogicHeader entries with no added behavior.
 */
package net.obsavex.cloud.word.tagging;

import java.util.ArrayList;

class LogicOutline extends ArrayList<LogicHeader> {

	private static final long serialVersionUID = 1L;
}
