// Stand-in for net.obsavex.xbrl.core.MsgLevel, an enum of a library no registry serves; called members only.
package net.obsavex.xbrl.core;

public enum MsgLevel {
	OK, Debug, Info, Note, Warning, Error, Fatal;

	/**
	 * The severity rank: OK lowest, Fatal highest.
	 */
	public int intValue() {
		return ordinal();
	}
}
