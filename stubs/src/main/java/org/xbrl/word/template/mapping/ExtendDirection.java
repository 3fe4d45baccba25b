// Stand-in for org.xbrl.word.template.mapping.ExtendDirection, a class of a library no registry serves; called members only.
package org.xbrl.word.template.mapping;

/** Direction in which a serial region grows. */
public enum ExtendDirection {
	Down, Right
}
