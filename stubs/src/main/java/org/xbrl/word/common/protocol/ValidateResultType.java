// Stand-in for the maker's org.xbrl.word.common.protocol.ValidateResultType (library not served by any registry): the
// outcome of a validation.
package org.xbrl.word.common.protocol;

public enum ValidateResultType {
	OK,
	WARNING,
	ERROR,
	FATAL,
	/** Not finished yet. */
	WAITING,
	FILE_NOT_FOUND,
	FILE_CHANGED,
	/** The validation failed with an application exception. */
	APP_EXCEPTION
}
