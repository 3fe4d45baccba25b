// Stand-in for org.xbrl.word.template.mapping.SimpleRule, a class of a library no registry serves; called members only.
package org.xbrl.word.template.mapping;

import net.obsavex.xbrl.core.MsgLevel;

/** The simple rules of a mapped item: how often it must occur, with the rule's id. */
public class SimpleRule {
	private int minOccurs;
	private MsgLevel msgLevel;

	public MsgLevel getMsgLevel() {
		return this.msgLevel;
	}

	public int getMinOccurs() {
		return this.minOccurs;
	}
}
