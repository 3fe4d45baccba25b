// Stand-in for org.xbrl.word.template.mapping.SimpleRule, a class of a library no registry serves; called members only.
package org.xbrl.word.template.mapping;

import net.obsavex.xbrl.core.MsgLevel;

/**
 * The simple rules of a mapped item: how often it must occur, with the rule's id. Plain stand-in: rules come from
 * mapping files, which are not read here, so a rule requires no occurrence and has no level.
 */
public class SimpleRule {
	public MsgLevel getMsgLevel() {
		return null;
	}

	public int getMinOccurs() {
		return 0;
	}
}
