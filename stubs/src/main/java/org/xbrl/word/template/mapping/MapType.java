// Stand-in for org.xbrl.word.template.mapping.MapType, a class of a library no registry serves; called members only.
package org.xbrl.word.template.mapping;

/** Kind of a mapping node. */
public enum MapType {
	Item, Tuple, Section, Region, Dimension, Multiple, Measure, Loop, Parameter, Placeholder, AxisTuple, CheckBox, TimeStampMark
}
