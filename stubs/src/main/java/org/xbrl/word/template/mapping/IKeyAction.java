// Stand-in for org.xbrl.word.template.mapping.IKeyAction, a class of a library no registry serves; called members only.
package org.xbrl.word.template.mapping;

/** A data collection instruction: its kind and key code. */
public interface IKeyAction {
	KeyActionType getKeyAction();

	String getKeyCode();

	/** The instruction that applies at the given level. */
	IKeyAction getLevelValue(int level);
}
