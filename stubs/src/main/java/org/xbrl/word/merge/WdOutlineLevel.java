// Stand-in for org.xbrl.word.merge.WdOutlineLevel, a class of a library no registry serves; called members only.
package org.xbrl.word.merge;

/** Outline levels as w:outlineLvl numbers them: 0 to 8, body text 9. */
public enum WdOutlineLevel {
	wdOutlineLevel1(0), wdOutlineLevel2(1), wdOutlineLevel3(2), wdOutlineLevel4(3), wdOutlineLevel5(4),
	wdOutlineLevel6(5), wdOutlineLevel7(6), wdOutlineLevel8(7), wdOutlineLevel9(8), wdOutlineLevelBodyText(9);

	private final int level;

	WdOutlineLevel(int level) {
		this.level = level;
	}

	public int level() {
		return this.level;
	}
}
