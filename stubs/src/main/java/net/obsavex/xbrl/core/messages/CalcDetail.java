// Stand-in for net.obsavex.xbrl.core.messages.CalcDetail, a class of a library no registry serves; called members only.
package net.obsavex.xbrl.core.messages;

import system.qizx.xdm.XdmElement;

public class CalcDetail {
	private String assertionId;
	private XdmElement target;

	public String getAssertionId() {
		return assertionId;
	}

	public XdmElement getTarget() {
		return target;
	}
}
