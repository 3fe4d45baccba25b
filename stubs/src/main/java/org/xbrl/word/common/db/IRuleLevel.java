// Stand-in for the maker's org.xbrl.word.common.db.IRuleLevel (library not served by any registry): the message level
// (and rule group) set for a validation rule, possibly only for one entity, report type or user role.
package org.xbrl.word.common.db;

import net.obsavex.xbrl.core.MsgLevel;

public interface IRuleLevel {
	String getRuleId();

	String getReportType();

	String getEntityCode();

	String getUserRole();

	String getRuleGroup();

	/** Whether the rule id is a prefix of the rule ids it applies to. */
	boolean isPrefixRule();

	/** The level to report the rule's messages at, or null when the level is not one of MsgLevel. */
	MsgLevel getMsgLevel();
}
