// Stand-in for org.xbrl.word.template.mapping.TaggingType, a class of a library no registry serves; called members only.
package org.xbrl.word.template.mapping;

/** How a document was tagged. */
public enum TaggingType {
	Default, Axis
}
