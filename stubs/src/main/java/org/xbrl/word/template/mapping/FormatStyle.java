// Stand-in for org.xbrl.word.template.mapping.FormatStyle, a class of a library no registry serves; called members only.
package org.xbrl.word.template.mapping;

/** Number format of a mapped item, with the decimals it shows (-1: as given). */
public enum FormatStyle {
	Comma(-1), NoComma(-1), Comma2Decimals(2), Comma4Decimals(4), NoComma2Decimals(2), PercentChange(2), Date(-1), DateTime(-1),
	TimeYyyyhmm(-1), TimeYyyySpaceh_mm(-1);

	private final int decimals;

	FormatStyle(int decimals) {
		this.decimals = decimals;
	}

	public int getDecimals() {
		return this.decimals;
	}
}
