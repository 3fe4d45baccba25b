// Stand-in for net.obsavex.xbrl.core.ConceptType, an enum of a library no registry serves; called members only.
package net.obsavex.xbrl.core;

public enum ConceptType {
	StringItem, BooleanItem, DateItem, DateTimeItem, TimeItem, GYearItem
}
