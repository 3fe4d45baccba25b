// Stand-in for org.xbrl.word.template.mapping.AxisValue, a class of a library no registry serves; called members only.
package org.xbrl.word.template.mapping;

/** An axis value of a mapped item: an OCC reference, or a dimension and member. */
public class AxisValue {
	public String occRef;
	public String dimension;
	public String member;

	public String getOccRef() {
		return this.occRef;
	}
}
