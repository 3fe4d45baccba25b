// Stand-in for org.xbrl.word.template.mapping.IInfoFilter, a class of a library no registry serves; called members only.
package org.xbrl.word.template.mapping;

/** Chooses mapping nodes. */
public interface IInfoFilter {
	boolean filter(IMapInfo info);
}
