// Stand-in for the maker's org.xbrl.word.report.XbrlUsage (library not served by any registry):
// what an instance is built for.
package org.xbrl.word.report;

public enum XbrlUsage {
	None, Validate, Validate2Phase, Export, ExportValidate, ExportSilence;

	/**
	 * Whether this usage includes the other: every usage includes itself, Validate2Phase includes Validate,
	 * ExportValidate includes Export and Validate, ExportSilence includes Export.
	 */
	public boolean contains(XbrlUsage other) {
		if (this == other) {
			return true;
		}
		switch (this) {
		case Validate2Phase:
			return other == Validate;
		case ExportValidate:
			return other == Export || other == Validate;
		case ExportSilence:
			return other == Export;
		default:
			return false;
		}
	}
}
