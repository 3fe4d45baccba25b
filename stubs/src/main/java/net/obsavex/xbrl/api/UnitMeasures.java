// Stand-in for net.obsavex.xbrl.api.UnitMeasures, a class of a library no registry serves; called members only.
// The measures of a unit as a units plugin gives them.
package net.obsavex.xbrl.api;

import java.util.Arrays;
import java.util.HashSet;

import net.obsavex.xbrl.core.Unit;
import system.qizx.api.QName;

public class UnitMeasures {
	private final QName[] numeratorMeasures;
	private final QName[] denominatorMeasures;

	public UnitMeasures(QName[] numeratorMeasures, QName[] denominatorMeasures) {
		this.numeratorMeasures = numeratorMeasures;
		this.denominatorMeasures = denominatorMeasures != null ? denominatorMeasures : new QName[0];
	}

	public QName[] getNumeratorMeasures() {
		return numeratorMeasures;
	}

	/**
	 * Whether the unit has the same measures (in any order).
	 */
	public boolean isEquals(Unit unit) {
		return unit != null
				&& new HashSet<QName>(Arrays.asList(numeratorMeasures)).equals(new HashSet<QName>(Arrays.asList(unit.getNumeratorMeasures())))
				&& new HashSet<QName>(Arrays.asList(denominatorMeasures)).equals(new HashSet<QName>(Arrays.asList(unit.getDenominatorMeasures())));
	}
}
