// Stand-in for the maker's org.xbrl.word.common.exception.ValidateException (library not served by any registry): a
// validation that could not be carried out, with the result type to report.
package org.xbrl.word.common.exception;

import org.xbrl.word.common.protocol.ValidateResultType;

public class ValidateException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private final ValidateResultType resultType;

	public ValidateException(String message) {
		this(message, ValidateResultType.FATAL);
	}

	public ValidateException(String message, ValidateResultType resultType) {
		super(message);
		this.resultType = resultType;
	}

	public ValidateResultType getResultType() {
		return resultType;
	}
}
