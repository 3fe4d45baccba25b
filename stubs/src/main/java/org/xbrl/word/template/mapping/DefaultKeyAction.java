// Stand-in for org.xbrl.word.template.mapping.DefaultKeyAction, a class of a library no registry serves; called members only.
package org.xbrl.word.template.mapping;

/** A data collection instruction held apart from a node's main one. */
public class DefaultKeyAction implements IKeyAction {
	private KeyActionType keyAction = KeyActionType.None;
	private String keyCode;

	public DefaultKeyAction() {
	}

	public DefaultKeyAction(KeyActionType keyAction, String keyCode) {
		this.keyAction = keyAction;
		this.keyCode = keyCode;
	}

	@Override
	public KeyActionType getKeyAction() {
		return this.keyAction;
	}

	@Override
	public String getKeyCode() {
		return this.keyCode;
	}

	public void setKeyCode(String keyCode) {
		this.keyCode = keyCode;
	}

	/** Levels are not told apart here: this instruction itself. */
	@Override
	public IKeyAction getLevelValue(int level) {
		return this;
	}
}
