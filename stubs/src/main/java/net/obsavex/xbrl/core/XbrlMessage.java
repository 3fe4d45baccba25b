// Stand-in for net.obsavex.xbrl.core.XbrlMessage, a class of a library no registry serves; called members only.
package net.obsavex.xbrl.core;

import net.obsavex.xbrl.core.messages.CalcDetail;
import system.qizx.api.QName;

public class XbrlMessage {
	private String id;
	private String catalog;
	private String message;
	private MsgLevel level;
	private Object tag;
	private Fact targetFact;

	public XbrlMessage() {
	}

	public XbrlMessage(String catalog, String message, MsgLevel level, Object tag) {
		this.catalog = catalog;
		this.message = message;
		this.level = level;
		this.tag = tag;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCatalog() {
		return catalog;
	}

	public void setCatalog(String catalog) {
		this.catalog = catalog;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public MsgLevel getLevel() {
		return level;
	}

	public void setLevel(MsgLevel level) {
		this.level = level;
	}

	/**
	 * What the message is about: a fact, a rule id, a calculation detail, or null.
	 */
	public Object getTag() {
		return tag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	/**
	 * The calculation detail when the tag is one, else null.
	 */
	public CalcDetail getDetail() {
		return tag instanceof CalcDetail ? (CalcDetail) tag : null;
	}

	public Fact getTargetFact() {
		return targetFact;
	}

	public void setTargetFact(Fact targetFact) {
		this.targetFact = targetFact;
	}

	/**
	 * The element name of the target fact, or null.
	 */
	public QName getTargetQName() {
		return targetFact != null ? targetFact.getNodeName() : null;
	}
}
